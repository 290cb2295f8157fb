/*
 * Holds a category fixed to the cast category constant, plus an application id and namespaces that
 * callers set directly; the static build passes these three, with fixed trailing arguments, into a
 * new zzw.
 */
package com.google.android.gms.cast;

import java.util.Collection;

/**
 * Builds {@link zzw} from a category, an application id and namespaces.
 */
final class CastRequestBuilder {

    static final String CATEGORY_CAST_REMOTE_PLAYBACK = "com.google.android.gms.cast.CATEGORY_CAST";

    private String category = CATEGORY_CAST_REMOTE_PLAYBACK;

    String applicationId;
    Collection namespaces;

    CastRequestBuilder(zzt castOptions) {

    }

    static zzw build(CastRequestBuilder builder) {
        return new zzw(builder.category, builder.applicationId, builder.namespaces, false, true, null);
    }

}
