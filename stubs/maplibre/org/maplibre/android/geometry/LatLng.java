// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.geometry;

import androidx.annotation.NonNull;

public final class LatLng {
    private double latitude;
    private double longitude;

    public LatLng(double latitude, double longitude) {
        setLatitude(latitude);
        setLongitude(longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        if (Double.isNaN(latitude)) throw new IllegalArgumentException("latitude must not be NaN");
        if (Math.abs(latitude) > 90.0) throw new IllegalArgumentException("latitude must be between -90 and 90");
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        if (Double.isNaN(longitude)) throw new IllegalArgumentException("longitude must not be NaN");
        if (Double.isInfinite(longitude)) throw new IllegalArgumentException("longitude must not be infinite");
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLng)) return false;
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @NonNull
    @Override
    public String toString() {
        // This stub stores no altitude and always prints 0.0, whereas MapLibre's LatLng keeps an
        // altitude and prints its value.
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + ", altitude=0.0]";
    }
}
