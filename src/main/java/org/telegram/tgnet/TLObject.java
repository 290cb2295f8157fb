package org.telegram.tgnet;

/**
 * Base of every TL object. {@link #serializeToStream} writes the constructor id, then the
 * fields; {@link #readParams} reads the fields of an object whose constructor id was already
 * read (see {@link TLRPC#TLdeserialize}).
 */
public class TLObject {

    public void readParams(AbstractSerializedData stream, boolean exception) {
    }

    public void serializeToStream(AbstractSerializedData stream) {
    }

    /** For requests: reads the answer whose constructor id was already read. */
    public TLObject deserializeResponse(AbstractSerializedData stream, int constructor, boolean exception) {
        return null;
    }
}
