// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.style.sources;

import androidx.annotation.NonNull;

public abstract class Source {
    // Set by the subclasses' constructors (the real ones pass it to the native source).
    String id;

    public Source() {
    }

    @NonNull
    public String getId() {
        return id;
    }
}
