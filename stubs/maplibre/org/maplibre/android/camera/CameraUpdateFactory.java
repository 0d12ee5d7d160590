// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.camera;

import androidx.annotation.NonNull;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;

public final class CameraUpdateFactory {
    // Web Mercator with 512-px tiles, as MapLibre uses.
    private static final double TILE_SIZE = 512.0;
    private static final double FALLBACK_WIDTH = 1080.0;
    private static final double FALLBACK_HEIGHT = 1920.0;

    private CameraUpdateFactory() {
    }

    @NonNull
    public static CameraUpdate newLatLng(@NonNull LatLng latLng) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).build();
    }

    @NonNull
    public static CameraUpdate newLatLngZoom(@NonNull LatLng latLng, double zoom) {
        return map -> new CameraPosition.Builder(map.getCameraPosition()).target(latLng).zoom(zoom).build();
    }

    @NonNull
    public static CameraUpdate newLatLngBounds(@NonNull LatLngBounds bounds, int padding) {
        return map -> {
            // With an unmeasured view, this stub fits the bounds to a fixed 1080 by 1920 frame.
            // MapLibre's factory instead asks its native map for the camera that fits.
            double width = map.getWidth() > 0 ? map.getWidth() : FALLBACK_WIDTH;
            double height = map.getHeight() > 0 ? map.getHeight() : FALLBACK_HEIGHT;
            double dx = Math.abs(mercatorX(bounds.getLonEast()) - mercatorX(bounds.getLonWest()));
            double dy = Math.abs(mercatorY(bounds.getLatSouth()) - mercatorY(bounds.getLatNorth()));
            double zoomX = zoomToFit(width - 2.0 * padding, dx);
            double zoomY = zoomToFit(height - 2.0 * padding, dy);
            return new CameraPosition.Builder(map.getCameraPosition())
                    .target(bounds.getCenter())
                    .zoom(Math.min(zoomX, zoomY))
                    .build();
        };
    }

    @NonNull
    public static CameraUpdate zoomBy(double amount) {
        return map -> withZoom(map, map.getCameraPosition().zoom + amount);
    }

    @NonNull
    public static CameraUpdate zoomIn() {
        return zoomBy(1.0);
    }

    @NonNull
    public static CameraUpdate zoomOut() {
        return zoomBy(-1.0);
    }

    private static CameraPosition withZoom(MapLibreMap map, double zoom) {
        return new CameraPosition.Builder(map.getCameraPosition()).zoom(zoom).build();
    }

    // Fraction of the world's width/height (0..1) at a longitude/latitude.
    private static double mercatorX(double lon) {
        return (lon + 180.0) / 360.0;
    }

    private static double mercatorY(double lat) {
        double clamped = Math.max(-85.0511287798, Math.min(85.0511287798, lat));
        double rad = Math.toRadians(clamped);
        return (1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0;
    }

    // Zoom at which a span (fraction of the world) fills the given pixels; the map clamps the result.
    private static double zoomToFit(double pixels, double span) {
        if (span <= 0) return Double.POSITIVE_INFINITY;
        if (pixels <= 0) return 0;
        return Math.log(pixels / (span * TILE_SIZE)) / Math.log(2.0);
    }
}
