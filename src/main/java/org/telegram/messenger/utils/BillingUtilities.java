/*
 * Stores a store payment purpose as text and reads it back. savePurpose serializes it with
 * SerializedData and hex-encodes the bytes. getPurpose reverses this and rejects anything that is
 * not exactly one complete payment purpose.
 */
package org.telegram.messenger.utils;

import org.telegram.tgnet.SerializedData;
import org.telegram.tgnet.TLRPC;

/** A payment purpose kept as text: the lowercase hex of its TL serialization. */
public class BillingUtilities {

    public static String savePurpose(TLRPC.InputStorePaymentPurpose purpose) {
        SerializedData data = new SerializedData();
        purpose.serializeToStream(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data.toByteArray()) {
            // Each byte becomes two lowercase digits, high nibble first. The & 0xf masks undo sign
            // extension, so byte -1 gives "ff".
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /** Throws for malformed hex, an unknown constructor, truncated or left-over data. */
    public static TLRPC.InputStorePaymentPurpose getPurpose(String hex) {
        // Two hex digits make one byte, so an odd length cannot be decoded.
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("malformed purpose hex");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit also accepts uppercase digits. It returns -1 for any non-hex
            // character, which the check below rejects.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("malformed purpose hex");
            }
            bytes[i] = (byte) (hi << 4 | lo);
        }
        SerializedData data = new SerializedData(bytes);
        // The first int32 is the constructor id that picks the type. The true flag makes truncated
        // data throw instead of giving defaults.
        Object purpose = TLRPC.TLdeserialize(data, data.readInt32(true), true);
        // Leftover bytes mean the text held more than one purpose, so it is rejected as well.
        if (!(purpose instanceof TLRPC.InputStorePaymentPurpose) || data.remaining() != 0) {
            throw new IllegalArgumentException("not a payment purpose");
        }
        return (TLRPC.InputStorePaymentPurpose) purpose;
    }
}
