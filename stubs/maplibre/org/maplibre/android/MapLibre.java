// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MapLibre {
    private static MapLibre INSTANCE;
    private final Context context;
    private final String apiKey;
    private final WellKnownTileServer tileServer;

    MapLibre(Context context, String apiKey, WellKnownTileServer tileServer) {
        this.context = context;
        this.apiKey = apiKey;
        this.tileServer = tileServer;
    }

    @NonNull
    public static synchronized MapLibre getInstance(@NonNull Context context, @Nullable String apiKey,
                                                    @NonNull WellKnownTileServer tileServer) {
        // This only keeps the arguments; MapLibre's own getInstance also sets up its file source
        // and connectivity tracking.
        if (INSTANCE == null) {
            Context app = context.getApplicationContext();
            INSTANCE = new MapLibre(app != null ? app : context, apiKey, tileServer);
        }
        return INSTANCE;
    }
}
