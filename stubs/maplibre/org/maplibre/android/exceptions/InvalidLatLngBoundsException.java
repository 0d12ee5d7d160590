// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.exceptions;

public class InvalidLatLngBoundsException extends RuntimeException {
    public InvalidLatLngBoundsException(int latLngsListSize) {
        super("Cannot create a LatLngBounds from " + latLngsListSize + " items");
    }
}
