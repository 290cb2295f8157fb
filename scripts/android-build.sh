#!/usr/bin/env bash
# Android build steps Maven lacks: unpacks the androidx AARs onto the class paths and runs aapt,
# which writes R.java (for the app and each AAR package) and the resource APK Robolectric reads.
set -euo pipefail
base=$1
target=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/tmp" "$target/generated-sources/r" "$target/res-apk"
unpacked=$target/aar/unpacked
rm -rf "$unpacked"
mkdir -p "$unpacked"
res_args=()
packages=com.thecat.messenger
unpack() { # aar, class output folder
  local dir=$unpacked/$(basename "$1" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$1")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j" && rm -rf META-INF)
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt takes no <id name="x"/> in values files.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -J "$target/generated-sources/r" -F "$target/res-apk/resources.ap_" \
  --extra-packages "$packages"
# The CatNet stand-in's JNI library (stubs/catnet), loaded by Mobile from the catnet.library property.
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$target/native"
gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libcatnet.so" "$base/stubs/catnet/catnet.c"
