// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.style.layers;

import androidx.annotation.NonNull;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    // Set by the subclasses' constructors (the real ones pass it to the native layer).
    String id;
    final Map<String, Object> properties = new LinkedHashMap<>();

    public Layer() {
    }

    /**
     * Only recorded here; MapLibre hands each value to native code.
     */
    public void setProperties(@NonNull PropertyValue<?>... properties) {
        for (PropertyValue<?> p : properties) {
            this.properties.put(p.name, p.value);
        }
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public PropertyValue<String> getVisibility() {
        Object v = properties.get("visibility");
        return new PropertyValue<>("visibility", v != null ? (String) v : Property.VISIBLE);
    }

    @SuppressWarnings("unchecked")
    <T> PropertyValue<T> stored(String name, T defaultValue) {
        Object v = properties.get(name);
        return new PropertyValue<>(name, v != null ? (T) v : defaultValue);
    }
}
