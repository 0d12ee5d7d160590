// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.style.layers;

import java.util.Locale;

public class PropertyFactory {
    public static PropertyValue<String> visibility(String value) {
        return new PropertyValue<>("visibility", value);
    }

    public static PropertyValue<Float> rasterOpacity(Float value) {
        return new PropertyValue<>("raster-opacity", value);
    }

    public static PropertyValue<String> backgroundColor(String value) {
        return new PropertyValue<>("background-color", value);
    }

    public static PropertyValue<String> backgroundColor(int value) {
        float alpha = ((value >>> 24) & 0xFF) / 255f;
        String rgba = String.format(Locale.US, "rgba(%d, %d, %d, %s)",
                (value >> 16) & 0xFF, (value >> 8) & 0xFF, value & 0xFF, alpha);
        return new PropertyValue<>("background-color", rgba);
    }
}
