/*
 * Defines the wire types for talking to the server and the helpers that decode and encode them.
 * Decoding starts at TLdeserialize, which picks a class by constructor id and lets its readParams
 * consume the fields in order. Nested fields go back through read and readVector, so update lists
 * and JSON trees are decoded recursively. Encoding mirrors this: each concrete class writes its
 * own id, then its fields in the order readParams reads them, so the two methods must change
 * together. The exception flag decides throughout whether bad input throws or yields null.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

/**
 * The TL types and methods the app uses. Each object writes its constructor id first; the
 * ids are this project's own.
 */
public class TLRPC {

    /**
     * Marks the start of a vector on the stream: writeVector writes it before the count, and
     * readVector requires it before reading any element.
     */
    public static final int VECTOR = 0x4e450c00;

    /** Builds the object of the given constructor id and reads its fields; unknown ids throw or give null. */
    public static TLObject TLdeserialize(AbstractSerializedData stream, int constructor, boolean exception) {
        TLObject object;
        // A class that is not listed here cannot be decoded, even if it writes itself correctly.
        switch (constructor) {
            case TL_error.constructor: object = new TL_error(); break;
            case TL_inputStorePaymentPremiumSubscription.constructor: object = new TL_inputStorePaymentPremiumSubscription(); break;
            case TL_dataJSON.constructor: object = new TL_dataJSON(); break;
            case TL_payments_assignBazaarTransaction.constructor: object = new TL_payments_assignBazaarTransaction(); break;
            case TL_updates.constructor: object = new TL_updates(); break;
            case TL_updateConfig.constructor: object = new TL_updateConfig(); break;
            case TL_help_getAppConfig.constructor: object = new TL_help_getAppConfig(); break;
            case TL_help_appConfig.constructor: object = new TL_help_appConfig(); break;
            case TL_jsonObject.constructor: object = new TL_jsonObject(); break;
            case TL_jsonObjectValue.constructor: object = new TL_jsonObjectValue(); break;
            case TL_jsonBool.constructor: object = new TL_jsonBool(); break;
            case TL_jsonString.constructor: object = new TL_jsonString(); break;
            case TL_jsonNumber.constructor: object = new TL_jsonNumber(); break;
            case TL_premiumSubscriptionOption.constructor: object = new TL_premiumSubscriptionOption(); break;
            case TL_user.constructor: object = new TL_user(); break;
            default:
                if (exception) {
                    throw new RuntimeException(String.format("unknown TL constructor 0x%08x", constructor));
                }
                // Nothing past the id has been read, so the stream is left just after the unknown
                // id.
                return null;
        }
        // The caller has already consumed the id, so readParams starts at the first field.
        object.readParams(stream, exception);
        return object;
    }

    /** Reads an object of the given type (the constructor id given or read first). */
    static <T extends TLObject> T read(AbstractSerializedData stream, int constructor, Class<T> type, boolean exception) {
        TLObject object = TLdeserialize(stream, constructor, exception);
        // isInstance is false for null, so an unknown id read with exception false falls through
        // to return null.
        if (type.isInstance(object)) {
            return type.cast(object);
        }
        // If the id decodes to another type, say a TL_jsonBool where a TL_dataJSON is wanted, this
        // throws only when exception is set. Otherwise null is returned, and that object's fields
        // have already been consumed from the stream.
        if (exception && object != null) {
            throw new RuntimeException(object.getClass().getSimpleName() + " is not a " + type.getSimpleName());
        }
        return null;
    }

    /**
     * The form used for fields: it reads the constructor id itself and then checks the type as
     * above.
     */
    static <T extends TLObject> T read(AbstractSerializedData stream, Class<T> type, boolean exception) {
        return read(stream, stream.readInt32(exception), type, exception);
    }

    static <T extends TLObject> void readVector(AbstractSerializedData stream, ArrayList<T> list, Class<T> type, boolean exception) {
        int magic = stream.readInt32(exception);
        if (magic != VECTOR) {
            if (exception) {
                throw new RuntimeException(String.format("wrong vector magic 0x%08x", magic));
            }
            return;
        }
        // The count is not bounded. A zero or negative count reads no elements.
        int count = stream.readInt32(exception);
        // Each element carries its own constructor id, which read consumes before the element's
        // fields.
        for (int i = 0; i < count; i++) {
            T object = read(stream, type, exception);
            // A null element ends the read early and keeps the elements already added. For
            // example, with count 3 and exception false, an unknown second id leaves one element
            // and the third is not read.
            if (object == null) {
                return;
            }
            list.add(object);
        }
    }

    /**
     * Writes the layout readVector expects: the magic, the size, and then each element with its
     * own id. A null element throws NullPointerException.
     */
    static void writeVector(AbstractSerializedData stream, ArrayList<? extends TLObject> list) {
        stream.writeInt32(VECTOR);
        stream.writeInt32(list.size());
        for (TLObject object : list) {
            object.serializeToStream(stream);
        }
    }

    public static class TL_error extends TLObject {
        public static final int constructor = 0x4e450e00;

        public int code;
        public String text;

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            // The order (code, then text) must match serializeToStream.
            code = stream.readInt32(exception);
            text = stream.readString(exception);
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(code);
            stream.writeString(text);
        }
    }

    public static abstract class InputStorePaymentPurpose extends TLObject {
    }

    public static class TL_inputStorePaymentPremiumSubscription extends InputStorePaymentPurpose {
        public static final int constructor = 0x4e450101;

        public int flags;
        public boolean restore;
        public boolean upgrade;

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // The value-1 bit carries restore and the value-2 bit carries upgrade. Other bits are
            // kept in flags as read.
            restore = (flags & 1) != 0;
            upgrade = (flags & 2) != 0;
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            // Only the two known bits are rebuilt from the booleans, and any other bits are kept.
            // For example, flags 6 with restore true and upgrade false becomes 7, then 5.
            flags = restore ? (flags | 1) : (flags & ~1);
            flags = upgrade ? (flags | 2) : (flags & ~2);
            stream.writeInt32(flags);
        }
    }

    public static class TL_dataJSON extends TLObject {
        public static final int constructor = 0x4e450201;

        public String data;

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            data = stream.readString(exception);
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(data);
        }
    }

    public static class TL_payments_assignBazaarTransaction extends TLObject {
        public static final int constructor = 0x4e45a001;

        /**
         * Both must be non-null before serializeToStream, or it throws NullPointerException.
         */
        public TL_dataJSON receipt;
        public InputStorePaymentPurpose purpose;

        @Override
        public TLObject deserializeResponse(AbstractSerializedData stream, int constructor, boolean exception) {
            // The answer must decode to an Updates subclass, and TL_updates is the only one
            // TLdeserialize builds.
            return read(stream, constructor, Updates.class, exception);
        }

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            receipt = read(stream, TL_dataJSON.class, exception);
            // Each field reads its own id. Among TLdeserialize's cases, only
            // TL_inputStorePaymentPremiumSubscription passes this type check.
            purpose = read(stream, InputStorePaymentPurpose.class, exception);
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            receipt.serializeToStream(stream);
            purpose.serializeToStream(stream);
        }
    }

    public static abstract class Updates extends TLObject {
    }

    public static class TL_updates extends Updates {
        public static final int constructor = 0x4e450301;

        /**
         * readParams appends to this list rather than replacing it.
         */
        public ArrayList<Update> updates = new ArrayList<>();
        public int date;

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            // The vector precedes date. Its elements must be Update subclasses, and
            // TL_updateConfig is the only one TLdeserialize builds.
            readVector(stream, updates, Update.class, exception);
            date = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            writeVector(stream, updates);
            stream.writeInt32(date);
        }
    }

    public static abstract class Update extends TLObject {
    }

    /** The server's app config changed: the app reloads it. */
    public static class TL_updateConfig extends Update {
        public static final int constructor = 0x4e450401;

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
        }
    }

    public static class TL_help_getAppConfig extends TLObject {
        public static final int constructor = 0x4e45a002;

        public int hash;

        @Override
        public TLObject deserializeResponse(AbstractSerializedData stream, int constructor, boolean exception) {
            // The caller has read the answer's id, which must belong to TL_help_appConfig.
            return read(stream, constructor, TL_help_appConfig.class, exception);
        }

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            hash = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(hash);
        }
    }

    public static class TL_help_appConfig extends TLObject {
        public static final int constructor = 0x4e450501;

        public int hash;
        public JSONValue config;

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            hash = stream.readInt32(exception);
            // config may be any JSONValue subclass, including a whole object tree.
            config = read(stream, JSONValue.class, exception);
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(hash);
            config.serializeToStream(stream);
        }
    }

    public static abstract class JSONValue extends TLObject {
    }

    public static class TL_jsonObject extends JSONValue {
        public static final int constructor = 0x4e450601;

        public ArrayList<TL_jsonObjectValue> value = new ArrayList<>();

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            // Each entry must be a TL_jsonObjectValue. The entries are appended to value.
            readVector(stream, value, TL_jsonObjectValue.class, exception);
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            writeVector(stream, value);
        }
    }

    public static class TL_jsonObjectValue extends TLObject {
        public static final int constructor = 0x4e450602;

        public String key;
        public JSONValue value;

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            key = stream.readString(exception);
            // The value is any JSONValue, so objects nest to whatever depth the input has, one
            // recursive call per level.
            value = read(stream, JSONValue.class, exception);
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(key);
            value.serializeToStream(stream);
        }
    }

    public static class TL_jsonBool extends JSONValue {
        public static final int constructor = 0x4e450603;

        public boolean value;

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            value = stream.readBool(exception);
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeBool(value);
        }
    }

    public static class TL_jsonString extends JSONValue {
        public static final int constructor = 0x4e450604;

        public String value;

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            value = stream.readString(exception);
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(value);
        }
    }

    public static class TL_jsonNumber extends JSONValue {
        public static final int constructor = 0x4e450605;

        public double value;

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            value = stream.readDouble(exception);
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeDouble(value);
        }
    }

    public static class TL_premiumSubscriptionOption extends TLObject {
        public static final int constructor = 0x4e450701;

        public int flags;
        public String store_product;
        public int months;

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            flags = stream.readInt32(exception);
            // store_product is present only when the value-1 bit is set. Otherwise the field keeps
            // its current value, which is null on a new object.
            if ((flags & 1) != 0) {
                store_product = stream.readString(exception);
            }
            months = stream.readInt32(exception);
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            // The bit follows store_product before it is written. For example, flags 0 with a
            // non-null product becomes 1 and the string is written; a null product clears the bit
            // and skips the string.
            flags = store_product != null ? (flags | 1) : (flags & ~1);
            stream.writeInt32(flags);
            if ((flags & 1) != 0) {
                stream.writeString(store_product);
            }
            stream.writeInt32(months);
        }
    }

    public static abstract class User extends TLObject {
        /**
         * These fields sit in the base so code can read them without knowing the constructor.
         */
        public long id;
        public String username;
    }

    public static class TL_user extends User {
        public static final int constructor = 0x4e450801;

        public int flags;

        @Override
        public void readParams(AbstractSerializedData stream, boolean exception) {
            // flags must be read first because it decides whether a username follows id.
            flags = stream.readInt32(exception);
            id = stream.readInt64(exception);
            if ((flags & 1) != 0) {
                username = stream.readString(exception);
            }
        }

        @Override
        public void serializeToStream(AbstractSerializedData stream) {
            stream.writeInt32(constructor);
            // The bit is set from whether username is null, so the reader sees the string only
            // when it is written.
            flags = username != null ? (flags | 1) : (flags & ~1);
            stream.writeInt32(flags);
            stream.writeInt64(id);
            if ((flags & 1) != 0) {
                stream.writeString(username);
            }
        }
    }
}
