// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private MapLibreMap maplibreMap;
    private boolean initializing;
    private boolean destroyed;
    // Taps and long presses on the view reach the map's click listeners, as in the real MapView.
    private final GestureDetector gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(@NonNull MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
            if (maplibreMap != null) maplibreMap.onTap(new PointF(e.getX(), e.getY()));
            return true;
        }

        @Override
        public void onLongPress(@NonNull MotionEvent e) {
            if (maplibreMap != null) maplibreMap.onLongPress(new PointF(e.getX(), e.getY()));
        }
    });

    public MapView(@NonNull Context context) {
        super(context);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    // The map is ready asynchronously (on the main looper); later callers get it at once.
    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        if (maplibreMap != null) {
            callback.onMapReady(maplibreMap);
            return;
        }
        pendingCallbacks.add(callback);
        if (initializing) return;
        initializing = true;
        mainHandler.post(() -> {
            if (destroyed) return;
            maplibreMap = new MapLibreMap(this);
            List<OnMapReadyCallback> ready = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            for (OnMapReadyCallback c : ready) c.onMapReady(maplibreMap);
        });
    }

    /**
     * These lifecycle hooks are empty here, whereas MapLibre's MapView sets up its renderer in
     * onCreate and starts, pauses, stops and saves it through the others.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        pendingCallbacks.clear();
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
