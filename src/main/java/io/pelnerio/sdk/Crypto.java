/*
 * Computes a SHA-256 digest of a string's UTF-8 bytes as lowercase hex, returning an empty string
 * instead of throwing when the input is empty or hashing fails.
 */
package io.pelnerio.sdk;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashing helpers. */
final class Crypto {

  private Crypto() {}

  /** Lowercase hex SHA-256 of a UTF-8 string. */
  static String sha256Hex(String input) {
    if (input == null || input.isEmpty()) return "";
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] d = md.digest(input.getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder(d.length * 2);
      for (byte b : d) {
        // Writes the high nibble first. The masks drop sign extension, so byte -1 yields "ff".
        hex.append(Character.forDigit((b >> 4) & 0xF, 16));
        hex.append(Character.forDigit(b & 0xF, 16));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
      return "";
    }
  }
}
