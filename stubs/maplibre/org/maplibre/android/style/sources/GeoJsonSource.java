// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.style.sources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

public final class GeoJsonSource extends Source {
    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(@NonNull String id) {
        this.id = id;
    }

    /**
     * MapLibre hands the collection to its renderer, but this stub only keeps a copy of the
     * features list.
     */
    public void setGeoJson(@Nullable FeatureCollection featureCollection) {
        List<Feature> kept = featureCollection != null ? featureCollection.features() : null;
        features = kept != null ? new ArrayList<>(kept) : Collections.emptyList();
    }
}
