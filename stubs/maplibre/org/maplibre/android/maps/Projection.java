// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
// Web Mercator over the kept camera (512-dp tiles, north up, no tilt) and the view's size in pixels.
package org.maplibre.android.maps;

import android.graphics.PointF;
import androidx.annotation.NonNull;
import org.maplibre.android.geometry.LatLng;

public class Projection {
    private static final double TILE_SIZE = 512.0;
    private static final double EARTH_RADIUS_M = 6378137.0;
    private static final double MAX_LAT = 85.0511287798;

    private final MapLibreMap map;
    private final MapView mapView;

    Projection(MapLibreMap map, MapView mapView) {
        this.map = map;
        this.mapView = mapView;
    }

    // Metres per density-independent pixel at the camera's zoom.
    public double getMetersPerPixelAtLatitude(double latitude) {
        double lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude));
        return Math.cos(Math.toRadians(lat)) * 2 * Math.PI * EARTH_RADIUS_M / worldSizeDp();
    }

    @NonNull
    public PointF toScreenLocation(@NonNull LatLng location) {
        LatLng center = center();
        double px = worldSizeDp() * mapView.getResources().getDisplayMetrics().density;
        return new PointF(
                (float) ((x(location.getLongitude()) - x(center.getLongitude())) * px + mapView.getWidth() / 2.0),
                (float) ((y(location.getLatitude()) - y(center.getLatitude())) * px + mapView.getHeight() / 2.0));
    }

    @NonNull
    public LatLng fromScreenLocation(@NonNull PointF point) {
        LatLng center = center();
        double px = worldSizeDp() * mapView.getResources().getDisplayMetrics().density;
        double wx = x(center.getLongitude()) + (point.x - mapView.getWidth() / 2.0) / px;
        double wy = y(center.getLatitude()) + (point.y - mapView.getHeight() / 2.0) / px;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
        return new LatLng(lat, wx * 360.0 - 180.0);
    }

    private LatLng center() {
        LatLng target = map.getCameraPosition().target;
        return target != null ? target : new LatLng(0, 0);
    }

    private double worldSizeDp() {
        return TILE_SIZE * Math.pow(2, map.getCameraPosition().zoom);
    }

    // Fraction of the world's width/height (0..1) at a longitude/latitude.
    private static double x(double lon) {
        return (lon + 180.0) / 360.0;
    }

    private static double y(double lat) {
        double rad = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
        return (1.0 - Math.log(Math.tan(rad) + 1.0 / Math.cos(rad)) / Math.PI) / 2.0;
    }
}
