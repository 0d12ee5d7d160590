// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.camera;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
    @Nullable
    CameraPosition getCameraPosition(@NonNull MapLibreMap maplibreMap);
}
