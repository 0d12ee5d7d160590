// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.style.sources;

import androidx.annotation.NonNull;

public final class RasterSource extends Source {
    // Kept, but like the real class there is no public getter for it.
    private final TileSet tileSet;
    private final int tileSize;

    public RasterSource(@NonNull String id, @NonNull TileSet tileSet, int tileSize) {
        this.id = id;
        this.tileSet = tileSet;
        this.tileSize = tileSize;
    }
}
