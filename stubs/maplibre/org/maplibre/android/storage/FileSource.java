// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.storage;

import android.content.Context;
import androidx.annotation.NonNull;

public class FileSource {
    private static FileSource INSTANCE;
    private ResourceTransformCallback resourceTransformCallback;

    public interface ResourceTransformCallback {
        String onURL(int kind, String url);
    }

    private FileSource() {
    }

    @NonNull
    public static synchronized FileSource getInstance(@NonNull Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FileSource();
        }
        return INSTANCE;
    }

    public void setResourceTransform(ResourceTransformCallback callback) {
        // This stub only stores the callback. MapLibre's FileSource uses it to rewrite resource
        // URLs.
        this.resourceTransformCallback = callback;
    }
}
