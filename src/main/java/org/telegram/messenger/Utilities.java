/*
 * Holds a generic one-argument callback interface with no return value.
 */
package org.telegram.messenger;

public class Utilities {

    public interface Callback<T> {
        void run(T arg);
    }
}
