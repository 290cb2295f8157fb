/*
 * Reads device signals from the platform and gives each back as a string. glResult opens a
 * throw-away EGL display, context and 1x1 pbuffer, reads the GL vendor, renderer and highp
 * fragment precision, then tears everything down again. The other methods each ask one system
 * service or the configuration for a single value. No state is shared between calls. Any failure,
 * including a Throwable, ends as "" (two "" for glResult), so callers need no order of calls and
 * no error handling.
 */
package io.pelnerio.sdk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Graphics, sensor, input and display signals read from the platform. Every getter returns ""
 * (glResult two "") instead of throwing: DeviceSignals calls them without a try.
 */
final class NativeSignals {
    private NativeSignals() {}

    /**
     * {vendor|renderer, fragment highp float "rangeMin,rangeMax,precision"} from a throw-away 1x1
     * GLES 2 context.
     */
    static String[] glResult() {
        // Every early exit returns this pair. The handles start as the EGL_NO_* values so that the
        // finally block can tell which ones were actually created.
        String[] none = {"", ""};
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // eglInitialize writes the major version into version[0] and the minor into
            // version[1]. A display that is missing or fails to initialize ends the probe.
            if (display == null || display.equals(EGL14.EGL_NO_DISPLAY)
                    || !EGL14.eglInitialize(display, version, 0, version, 1)) return none;
            // Asks for a config that can render OpenGL ES 2 into an offscreen pbuffer. EGL_NONE
            // ends the attribute list.
            int[] attrs = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // At most one config is requested. count[0] reports how many matched, so zero means no
            // usable config.
            if (!EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, count, 0)
                    || count[0] == 0 || configs[0] == null) return none;
            // Client version 2 makes an ES 2 context, which is what the GLES20 calls below need.
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            // A 1x1 pbuffer only exists so the context can be made current without any window.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
            // The GLES20 calls act on the context current on this thread, so nothing is read
            // unless eglMakeCurrent succeeded.
            if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)
                    || surface == null || surface.equals(EGL14.EGL_NO_SURFACE)
                    || !EGL14.eglMakeCurrent(display, surface, surface, context)) return none;
            String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            // An empty renderer counts as a failed probe. A null vendor still passes and is
            // written as "" before the '|'.
            if (renderer == null || renderer.isEmpty()) return none;
            int[] range = new int[2];
            int[] precision = new int[1];
            // For highp float, range receives the log2 of the smallest and largest magnitudes and
            // precision the log2 of the precision. IEEE single precision, for example, gives
            // "127,127,23".
            GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_HIGH_FLOAT,
                    range, 0, precision, 0);
            return new String[]{(vendor == null ? "" : vendor) + "|" + renderer,
                    range[0] + "," + range[1] + "," + precision[0]};
        } catch (Throwable t) {
            // The finally block still runs here, so a half-built context is released too.
            return none;
        } finally {
            try {
                // Cleanup only runs once a display was obtained. The context is unbound first, so
                // destroying the surface and context frees them now instead of leaving them marked
                // while current.
                if (display != null && !display.equals(EGL14.EGL_NO_DISPLAY)) {
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);
                    if (surface != null && !surface.equals(EGL14.EGL_NO_SURFACE)) {
                        EGL14.eglDestroySurface(display, surface);
                    }
                    if (context != null && !context.equals(EGL14.EGL_NO_CONTEXT)) {
                        EGL14.eglDestroyContext(display, context);
                    }
                    // Errors during teardown are swallowed, so they cannot replace the value
                    // already chosen by the try block.
                    EGL14.eglTerminate(display);
                }
            } catch (Throwable ignored) {}
        }
    }

    /** The device's GLES version, e.g. "3.2". */
    static String glVersion(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo info = am == null ? null : am.getDeviceConfigurationInfo();
            // An undefined GLES version gives "". getGlEsVersion formats the packed major/minor
            // value, so 0x30002 becomes "3.2".
            if (info == null || info.reqGlEsVersion == ConfigurationInfo.GL_ES_VERSION_UNDEFINED) return "";
            return info.getGlEsVersion();
        } catch (Throwable t) {
            return "";
        }
    }

    /** Sensor types in ascending order, comma separated, e.g. "1,2,4,4". */
    static String sensors(Context context) {
        try {
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sm == null) return "";
            List<Integer> types = new ArrayList<>();
            for (Sensor s : sm.getSensorList(Sensor.TYPE_ALL)) types.add(s.getType());
            // Sorting makes the result independent of the order the service lists sensors in.
            // Duplicate types stay, so two gyroscopes give "4,4".
            Collections.sort(types);
            return join(types);
        } catch (Throwable t) {
            return "";
        }
    }

    /** Input device ids, comma separated. */
    static String inputs(Context context) {
        try {
            InputManager im = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
            if (im == null) return "";
            List<Integer> ids = new ArrayList<>();
            // Ids are kept in the order the service returns them and are not sorted.
            for (int id : im.getInputDeviceIds()) ids.add(id);
            return join(ids);
        } catch (Throwable t) {
            return "";
        }
    }

    /** Refresh rate of the default display in whole Hz, e.g. "60". */
    static String refreshRate(Context context) {
        try {
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null || display.getRefreshRate() <= 0) return "";
            // Math.round rounds to the nearest whole Hz, so 59.94 gives "60". A rate of zero or
            // less was already turned into "".
            return String.valueOf(Math.round(display.getRefreshRate()));
        } catch (Throwable t) {
            return "";
        }
    }

    /** Configuration.fontScale, e.g. "1.0". */
    static String fontScale(Context context) {
        try {
            float scale = context.getResources().getConfiguration().fontScale;
            // String.valueOf of the float, so 1.15 gives "1.15". A scale of zero or less gives "".
            return scale > 0 ? String.valueOf(scale) : "";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Puts a comma only between values. An empty list gives "".
     */
    private static String join(List<Integer> values) {
        StringBuilder out = new StringBuilder();
        for (Integer v : values) {
            if (out.length() > 0) out.append(',');
            out.append(v);
        }
        return out.toString();
    }
}
