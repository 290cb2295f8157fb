/*
 * Declares an empty abstract class in org.telegram.ui that has no members and no behavior of its
 * own.
 */
package org.telegram.ui;

public abstract /* synthetic */ class CatMediaDetailFragment$$ExternalSyntheticApiModelOutline0 {
}
