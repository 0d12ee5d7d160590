// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.style.sources;

import androidx.annotation.NonNull;

public final class TileSet {
    private final String[] tiles;
    private float minZoom = 0f;
    private float maxZoom = 22f;

    public TileSet(@NonNull String tilejson, @NonNull String... tiles) {
        this.tiles = tiles.clone();
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }
}
