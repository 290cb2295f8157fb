/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package io.pelnerio.sdk;

public abstract /* synthetic */ class DeviceSignals$$ExternalSyntheticApiModelOutline0 {
}
