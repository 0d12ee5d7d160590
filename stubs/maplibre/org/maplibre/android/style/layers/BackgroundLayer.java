// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.style.layers;

import androidx.annotation.NonNull;

public class BackgroundLayer extends Layer {
    public BackgroundLayer(String layerId) {
        this.id = layerId;
    }

    @NonNull
    public BackgroundLayer withProperties(@NonNull PropertyValue<?>... properties) {
        setProperties(properties);
        return this;
    }
}
