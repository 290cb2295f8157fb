/*
 * Wraps an object that lives on the native side of go.Seq. The public constructor asks the native
 * side to create one and keeps its reference number, while the package constructor adopts a number
 * it is given. Both register this wrapper with Seq.trackGoRef, and each native method then acts on
 * the object behind that number.
 */
package org.telegram.thecat.catnet.mobile;

import go.Seq;

import java.util.Arrays;

public final class Client implements Seq.Proxy {
    static {
        Mobile.touch();
    }

    private final int refnum;

    /**
     * Adds a Seq reference for this wrapper's number and hands the same number back to the caller.
     */
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Client(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Client() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close();

    public native String configJSON(String path);

    public native String firstAddr(long appID);

    public native String paymentMode();

    public native boolean paymentsEnabled(String nodeAddr);

    public native String resolveJSON(long appID);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Client)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Client").append("{");
        return b.append("}").toString();
    }
}
