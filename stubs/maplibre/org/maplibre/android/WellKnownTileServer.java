// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android;

public enum WellKnownTileServer {
    Mapbox,
    MapTiler,
    MapLibre
}
