// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.maps;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.Source;

public class Style {
    private final Builder builder;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>(); // bottom to top
    private boolean fullyLoaded;

    private Style(Builder builder) {
        this.builder = builder;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(@NonNull Style style);
    }

    // ---- called by MapLibreMap ----

    // The style finished loading: the builder's layers are added.
    void onDidFinishLoadingStyle() {
        fullyLoaded = true;
        // Builder layers are added in withLayer order, each one on top of the last. MapLibre's
        // builder can also carry sources and images, but this builder only takes layers.
        for (Layer layer : builder.layers) addLayer(layer);
    }

    // A newer style replaces this one: it can no longer be used.
    void clear() {
        // MapLibre's clear also detaches and drops the style's sources and layers. This stub keeps
        // both collections and only lowers the flag, so any later public call except isFullyLoaded
        // fails in validateState.
        fullyLoaded = false;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    // ---- sources ----

    @NonNull
    public List<Source> getSources() {
        validateState("getSources");
        return new ArrayList<>(sources.values());
    }

    public void addSource(@NonNull Source source) {
        validateState("addSource");
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    @Nullable
    public Source getSource(@NonNull String id) {
        validateState("getSource");
        return sources.get(id);
    }

    // A source still used by a layer is kept, as in MapLibre's core.
    public boolean removeSource(@NonNull String sourceId) {
        validateState("removeSource");
        if (!sources.containsKey(sourceId)) return false;
        for (Layer layer : layers) {
            if (sourceId.equals(sourceIdOf(layer))) return false;
        }
        sources.remove(sourceId);
        return true;
    }

    // ---- layers ----

    public void addLayer(@NonNull Layer layer) {
        validateState("addLayer");
        checkNewLayer(layer);
        layers.add(layer);
    }

    public void addLayerBelow(@NonNull Layer layer, @NonNull String below) {
        validateState("addLayerBelow");
        checkNewLayer(layer);
        int index = indexOf(below);
        if (index < 0) {
            throw new CannotAddLayerException("Could not find layer " + below + " to add layer " + layer.getId() + " below");
        }
        layers.add(index, layer);
    }

    public void addLayerAbove(@NonNull Layer layer, @NonNull String above) {
        validateState("addLayerAbove");
        checkNewLayer(layer);
        int index = indexOf(above);
        if (index < 0) {
            throw new CannotAddLayerException("Could not find layer " + above + " to add layer " + layer.getId() + " above");
        }
        layers.add(index + 1, layer);
    }

    @Nullable
    public Layer getLayer(@NonNull String id) {
        validateState("getLayer");
        int index = indexOf(id);
        return index < 0 ? null : layers.get(index);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(@NonNull String layerId) {
        validateState("getLayerAs");
        return (T) getLayer(layerId);
    }

    @NonNull
    public List<Layer> getLayers() {
        validateState("getLayers");
        return new ArrayList<>(layers);
    }

    public boolean removeLayer(@NonNull String layerId) {
        validateState("removeLayer");
        int index = indexOf(layerId);
        if (index < 0) return false;
        layers.remove(index);
        return true;
    }

    public boolean removeLayer(@NonNull Layer layer) {
        validateState("removeLayer");
        return removeLayer(layer.getId());
    }

    private static String sourceIdOf(Layer layer) {
        if (layer instanceof RasterLayer) return ((RasterLayer) layer).getSourceId();
        if (layer instanceof CircleLayer) return ((CircleLayer) layer).getSourceId();
        if (layer instanceof LineLayer) return ((LineLayer) layer).getSourceId();
        if (layer instanceof SymbolLayer) return ((SymbolLayer) layer).getSourceId();
        return null;
    }

    private int indexOf(String id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(id)) return i;
        }
        return -1;
    }

    private void checkNewLayer(Layer layer) {
        if (indexOf(layer.getId()) >= 0) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
    }

    private void validateState(String methodCall) {
        if (!fullyLoaded) {
            throw new IllegalStateException(String.format(
                    "Calling %s when a newer style is loading/has loaded.", methodCall));
        }
    }

    public static class Builder {
        private final List<Layer> layers = new ArrayList<>();

        public Builder() {
        }

        @NonNull
        public Builder withLayer(@NonNull Layer layer) {
            layers.add(layer);
            return this;
        }

        Style build() {
            return new Style(this);
        }
    }
}
