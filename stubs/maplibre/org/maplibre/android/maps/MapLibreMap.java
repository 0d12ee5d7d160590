// Part of the plain stand-in for MapLibre's native renderer: draws nothing, keeps the bookkeeping.
package org.maplibre.android.maps;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

public final class MapLibreMap {
    private static final double MIN_ZOOM = 0.0;
    private static final double MAX_ZOOM = 25.5;

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Style.OnStyleLoaded> awaitingStyleGetters = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new CopyOnWriteArrayList<>();
    private final Projection projection;
    private CameraPosition cameraPosition = CameraPosition.DEFAULT;
    private Style style;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        boolean onMapClick(@NonNull LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(@NonNull LatLng point);
    }

    MapLibreMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    // ---- style ----

    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded callback) {
        if (style != null) style.clear();
        final Style loading = builder.build();
        style = loading;
        // The style counts as loaded only once the main looper runs this post, so getStyle() gives
        // null until the test idles the looper. MapLibre itself finishes loading when the style's
        // resources arrive.
        mainHandler.post(() -> {
            if (style != loading || mapView.isDestroyed()) return; // replaced or destroyed meanwhile
            loading.onDidFinishLoadingStyle();
            if (callback != null) callback.onStyleLoaded(loading);
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(awaitingStyleGetters);
            awaitingStyleGetters.clear();
            for (Style.OnStyleLoaded getter : waiting) getter.onStyleLoaded(loading);
        });
    }

    public void getStyle(@NonNull Style.OnStyleLoaded onStyleLoaded) {
        if (style != null && style.isFullyLoaded()) {
            onStyleLoaded.onStyleLoaded(style);
        } else {
            awaitingStyleGetters.add(onStyleLoaded);
        }
    }

    @Nullable
    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    // ---- camera ----

    @NonNull
    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(@NonNull CameraUpdate update) {
        applyCamera(update);
    }

    // Applied at once: there is no animation to wait for.
    public final void animateCamera(@NonNull CameraUpdate update) {
        applyCamera(update);
    }

    public float getWidth() {
        return mapView.getWidth();
    }

    public float getHeight() {
        return mapView.getHeight();
    }

    public void addOnCameraMoveListener(@NonNull OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void addOnCameraIdleListener(@NonNull OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    @NonNull
    public Projection getProjection() {
        return projection;
    }

    // ---- clicks (delivered by the MapView's touch handling) ----

    public void addOnMapClickListener(@NonNull OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void addOnMapLongClickListener(@NonNull OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    // The first listener that consumes the click ends the delivery.
    void onTap(PointF screenPoint) {
        LatLng point = projection.fromScreenLocation(screenPoint);
        for (OnMapClickListener l : mapClickListeners) if (l.onMapClick(point)) return;
    }

    void onLongPress(PointF screenPoint) {
        LatLng point = projection.fromScreenLocation(screenPoint);
        for (OnMapLongClickListener l : mapLongClickListeners) if (l.onMapLongClick(point)) return;
    }

    private void applyCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        if (next == null) return;
        double zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(
                next.target != null ? next.target : cameraPosition.target, zoom, next.tilt, next.bearing);
        // Each update calls every move listener once and then every idle listener before
        // returning. In MapLibre, an animated update reports moves while it runs and reports idle
        // only when it ends.
        for (OnCameraMoveListener l : cameraMoveListeners) l.onCameraMove();
        for (OnCameraIdleListener l : cameraIdleListeners) l.onCameraIdle();
    }
}
