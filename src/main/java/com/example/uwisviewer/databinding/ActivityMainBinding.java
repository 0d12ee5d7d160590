/*
 * Holds typed references to the 25 child views of the activity_main layout, whose root must be a
 * ConstraintLayout: map, splash overlay, header, control rows, buttons, scale bar and status
 * views. inflate creates the tree and passes it to bind, and bind can also be called on an
 * existing tree. bind checks each id in declaration order and returns a binding only when all are
 * present. If one is missing, it throws with that id's resource name. The constructor is private
 * and only bind calls it, so every field of a returned binding is non-null.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;
import com.example.uwisviewer.ui.ScaleBarView;

import org.maplibre.android.maps.MapView;

/**
 * Fields are final public references set once at construction. The binding only stores views and
 * calls no methods on them after bind returns.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView alarmBanner;

  /**
   * A ConstraintLayout Group is itself a View, so it is found by id and null-checked like the
   * others.
   */
  @NonNull
  public final Group bottomControlsGroup;

  @NonNull
  public final Button btnCenterToData;

  @NonNull
  public final Button btnClearTracks;

  @NonNull
  public final ImageButton btnLayers;

  @NonNull
  public final Button btnLogs;

  @NonNull
  public final Button btnMessage;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final Button btnSync;

  @NonNull
  public final Button btnTogglePause;

  @NonNull
  public final ImageButton btnToggleUi;

  @NonNull
  public final ImageButton btnWifi;

  @NonNull
  public final Button btnZoomIn;

  @NonNull
  public final Button btnZoomOut;

  @NonNull
  public final LinearLayout headerBar;

  @NonNull
  public final LinearLayout leftControls;

  /**
   * The field is camelCase, but its id is R.id.license_container; renaming either the id or the
   * field means updating the lookup in bind.
   */
  @NonNull
  public final FrameLayout licenseContainer;

  @NonNull
  public final FrameLayout mapSplash;

  @NonNull
  public final ImageView mapSplashLogo;

  /**
   * The binding only stores the MapLibre MapView reference and calls none of its methods.
   */
  @NonNull
  public final MapView mapView;

  @NonNull
  public final LinearLayout rightControls;

  @NonNull
  public final LinearLayout rowZoomWifi;

  /**
   * This is a view class from this project. bind casts to it, so the layout must use ScaleBarView,
   * or a subclass, under this id.
   */
  @NonNull
  public final ScaleBarView scaleBar;

  @NonNull
  public final TextView status;

  /**
   * Typed as plain View, so any widget under this id passes. Only its absence makes bind fail.
   */
  @NonNull
  public final View statusPulse;

  /**
   * Arguments are positional in field order. Several share a type, such as the Buttons and
   * ImageButtons, so a swap would compile but bind the wrong widget to a field.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView alarmBanner,
      @NonNull Group bottomControlsGroup, @NonNull Button btnCenterToData,
      @NonNull Button btnClearTracks, @NonNull ImageButton btnLayers, @NonNull Button btnLogs,
      @NonNull Button btnMessage, @NonNull ImageButton btnSettings, @NonNull Button btnSync,
      @NonNull Button btnTogglePause, @NonNull ImageButton btnToggleUi,
      @NonNull ImageButton btnWifi, @NonNull Button btnZoomIn, @NonNull Button btnZoomOut,
      @NonNull LinearLayout headerBar, @NonNull LinearLayout leftControls,
      @NonNull FrameLayout licenseContainer, @NonNull FrameLayout mapSplash,
      @NonNull ImageView mapSplashLogo, @NonNull MapView mapView,
      @NonNull LinearLayout rightControls, @NonNull LinearLayout rowZoomWifi,
      @NonNull ScaleBarView scaleBar, @NonNull TextView status, @NonNull View statusPulse) {
    this.rootView = rootView;
    this.alarmBanner = alarmBanner;
    this.bottomControlsGroup = bottomControlsGroup;
    this.btnCenterToData = btnCenterToData;
    this.btnClearTracks = btnClearTracks;
    this.btnLayers = btnLayers;
    this.btnLogs = btnLogs;
    this.btnMessage = btnMessage;
    this.btnSettings = btnSettings;
    this.btnSync = btnSync;
    this.btnTogglePause = btnTogglePause;
    this.btnToggleUi = btnToggleUi;
    this.btnWifi = btnWifi;
    this.btnZoomIn = btnZoomIn;
    this.btnZoomOut = btnZoomOut;
    this.headerBar = headerBar;
    this.leftControls = leftControls;
    this.licenseContainer = licenseContainer;
    this.mapSplash = mapSplash;
    this.mapSplashLogo = mapSplashLogo;
    this.mapView = mapView;
    this.rightControls = rightControls;
    this.rowZoomWifi = rowZoomWifi;
    this.scaleBar = scaleBar;
    this.status = status;
    this.statusPulse = statusPulse;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is kept false here because with true the inflater returns the parent, not
    // this layout's root, and the cast to ConstraintLayout in bind would then apply to the wrong
    // view.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Throws if attachToParent is true and parent is null, since attaching needs a container.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A null rootView is not checked up front; it fails inside the first lookup instead.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // Lookups run in declaration order, and the first miss stops the scan. For example, if
      // mapView and status are both absent, only R.id.mapView is reported.
      id = R.id.alarmBanner;
      TextView alarmBanner = ViewBindings.findChildViewById(rootView, id);
      if (alarmBanner == null) {
        break missingId;
      }

      id = R.id.bottomControlsGroup;
      Group bottomControlsGroup = ViewBindings.findChildViewById(rootView, id);
      if (bottomControlsGroup == null) {
        break missingId;
      }

      id = R.id.btnCenterToData;
      Button btnCenterToData = ViewBindings.findChildViewById(rootView, id);
      if (btnCenterToData == null) {
        break missingId;
      }

      id = R.id.btnClearTracks;
      Button btnClearTracks = ViewBindings.findChildViewById(rootView, id);
      if (btnClearTracks == null) {
        break missingId;
      }

      id = R.id.btnLayers;
      ImageButton btnLayers = ViewBindings.findChildViewById(rootView, id);
      if (btnLayers == null) {
        break missingId;
      }

      id = R.id.btnLogs;
      Button btnLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnLogs == null) {
        break missingId;
      }

      id = R.id.btnMessage;
      Button btnMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnMessage == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnSync;
      Button btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.btnTogglePause;
      Button btnTogglePause = ViewBindings.findChildViewById(rootView, id);
      if (btnTogglePause == null) {
        break missingId;
      }

      id = R.id.btnToggleUi;
      ImageButton btnToggleUi = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleUi == null) {
        break missingId;
      }

      id = R.id.btnWifi;
      ImageButton btnWifi = ViewBindings.findChildViewById(rootView, id);
      if (btnWifi == null) {
        break missingId;
      }

      id = R.id.btnZoomIn;
      Button btnZoomIn = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomIn == null) {
        break missingId;
      }

      id = R.id.btnZoomOut;
      Button btnZoomOut = ViewBindings.findChildViewById(rootView, id);
      if (btnZoomOut == null) {
        break missingId;
      }

      id = R.id.headerBar;
      LinearLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.leftControls;
      LinearLayout leftControls = ViewBindings.findChildViewById(rootView, id);
      if (leftControls == null) {
        break missingId;
      }

      id = R.id.license_container;
      // The lookup uses the snake_case id even though the field uses a camelCase name.
      FrameLayout licenseContainer = ViewBindings.findChildViewById(rootView, id);
      if (licenseContainer == null) {
        break missingId;
      }

      id = R.id.mapSplash;
      FrameLayout mapSplash = ViewBindings.findChildViewById(rootView, id);
      if (mapSplash == null) {
        break missingId;
      }

      id = R.id.mapSplashLogo;
      ImageView mapSplashLogo = ViewBindings.findChildViewById(rootView, id);
      if (mapSplashLogo == null) {
        break missingId;
      }

      id = R.id.mapView;
      // The generic result is cast to MapView on assignment, so a different view class under
      // R.id.mapView throws ClassCastException rather than the missing-view exception.
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.rightControls;
      LinearLayout rightControls = ViewBindings.findChildViewById(rootView, id);
      if (rightControls == null) {
        break missingId;
      }

      id = R.id.rowZoomWifi;
      LinearLayout rowZoomWifi = ViewBindings.findChildViewById(rootView, id);
      if (rowZoomWifi == null) {
        break missingId;
      }

      id = R.id.scaleBar;
      ScaleBarView scaleBar = ViewBindings.findChildViewById(rootView, id);
      if (scaleBar == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.statusPulse;
      // Typed as View, so this check can fail only if the view is absent, never because of its
      // class.
      View statusPulse = ViewBindings.findChildViewById(rootView, id);
      if (statusPulse == null) {
        break missingId;
      }

      // This line is reached only after all 25 lookups succeed. The root is cast to
      // ConstraintLayout here, after the children are checked.
      return new ActivityMainBinding((ConstraintLayout) rootView, alarmBanner, bottomControlsGroup,
          btnCenterToData, btnClearTracks, btnLayers, btnLogs, btnMessage, btnSettings, btnSync,
          btnTogglePause, btnToggleUi, btnWifi, btnZoomIn, btnZoomOut, headerBar, leftControls,
          licenseContainer, mapSplash, mapSplashLogo, mapView, rightControls, rowZoomWifi,
          scaleBar, status, statusPulse);
    }
    // id holds the id of the lookup that failed. getResourceName turns it into a
    // package:type/entry name so the exception identifies the missing view by its layout id.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException, so code that wants to recover from a layout that
    // does not match must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
