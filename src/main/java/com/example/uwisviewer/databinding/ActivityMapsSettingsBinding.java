/*
 * Gives typed access to the views of the activity_maps_settings layout, whose top view is a
 * ConstraintLayout. Both inflate overloads create the view tree and hand its root to bind. bind
 * looks up each required child by ID in a fixed order and throws a NullPointerException naming the
 * first one it cannot find; otherwise it passes every view to the private constructor. Callers
 * then reach the views through the public final fields and the layout's top view through getRoot.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class ActivityMapsSettingsBinding implements ViewBinding {
  /**
   * Top view handed to bind; the public root field holds the same object, so either one reaches
   * it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAddMbtiles;

  @NonNull
  public final Button btnAddXyz;

  @NonNull
  public final RadioGroup groupBase;

  @NonNull
  public final LinearLayout headerBar;

  @NonNull
  public final LinearLayout listContainer;

  @NonNull
  public final RadioButton rbOsm;

  @NonNull
  public final RadioButton rbSat;

  /**
   * Same ConstraintLayout as rootView; it is not looked up by ID but taken from the view passed to
   * bind.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final LinearLayout sectionBaseMap;

  @NonNull
  public final LinearLayout sectionCustom;

  @NonNull
  public final TextView titleBase;

  @NonNull
  public final TextView titleCustom;

  /**
   * Private so that instances come only from bind, which has already checked that each argument is
   * non-null.
   */
  private ActivityMapsSettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnAddMbtiles, @NonNull Button btnAddXyz, @NonNull RadioGroup groupBase,
      @NonNull LinearLayout headerBar, @NonNull LinearLayout listContainer,
      @NonNull RadioButton rbOsm, @NonNull RadioButton rbSat, @NonNull ConstraintLayout root,
      @NonNull NestedScrollView scroll, @NonNull LinearLayout sectionBaseMap,
      @NonNull LinearLayout sectionCustom, @NonNull TextView titleBase,
      @NonNull TextView titleCustom) {
    this.rootView = rootView;
    this.btnAddMbtiles = btnAddMbtiles;
    this.btnAddXyz = btnAddXyz;
    this.groupBase = groupBase;
    this.headerBar = headerBar;
    this.listContainer = listContainer;
    this.rbOsm = rbOsm;
    this.rbSat = rbSat;
    this.root = root;
    this.scroll = scroll;
    this.sectionBaseMap = sectionBaseMap;
    this.sectionCustom = sectionCustom;
    this.titleBase = titleBase;
    this.titleCustom = titleCustom;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMapsSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMapsSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view, while parent still supplies
    // fitting layout params. Attaching by hand below keeps the layout root as the value handed to
    // bind, since inflate returns the parent instead when it attaches.
    View root = inflater.inflate(R.layout.activity_maps_settings, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMapsSettingsBinding bind(@NonNull View rootView) {
    // Holds the ID of the view being looked up, so after a failed lookup it still names the
    // missing view.
    int id;
    // Any failed lookup breaks out of this labelled block to the error code after it; reaching the
    // return at its end means every view was found.
    missingId: {
      id = R.id.btnAddMbtiles;
      Button btnAddMbtiles = ViewBindings.findChildViewById(rootView, id);
      if (btnAddMbtiles == null) {
        break missingId;
      }

      id = R.id.btnAddXyz;
      Button btnAddXyz = ViewBindings.findChildViewById(rootView, id);
      if (btnAddXyz == null) {
        break missingId;
      }

      id = R.id.groupBase;
      RadioGroup groupBase = ViewBindings.findChildViewById(rootView, id);
      if (groupBase == null) {
        break missingId;
      }

      id = R.id.headerBar;
      LinearLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.listContainer;
      LinearLayout listContainer = ViewBindings.findChildViewById(rootView, id);
      if (listContainer == null) {
        break missingId;
      }

      id = R.id.rbOsm;
      RadioButton rbOsm = ViewBindings.findChildViewById(rootView, id);
      if (rbOsm == null) {
        break missingId;
      }

      id = R.id.rbSat;
      RadioButton rbSat = ViewBindings.findChildViewById(rootView, id);
      if (rbSat == null) {
        break missingId;
      }

      // The root is the view passed in, not a child, so it needs no lookup; the cast throws
      // ClassCastException if the layout's top view is not a ConstraintLayout.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.sectionBaseMap;
      LinearLayout sectionBaseMap = ViewBindings.findChildViewById(rootView, id);
      if (sectionBaseMap == null) {
        break missingId;
      }

      id = R.id.sectionCustom;
      LinearLayout sectionCustom = ViewBindings.findChildViewById(rootView, id);
      if (sectionCustom == null) {
        break missingId;
      }

      id = R.id.titleBase;
      TextView titleBase = ViewBindings.findChildViewById(rootView, id);
      if (titleBase == null) {
        break missingId;
      }

      id = R.id.titleCustom;
      TextView titleCustom = ViewBindings.findChildViewById(rootView, id);
      if (titleCustom == null) {
        break missingId;
      }

      // Reached only once all twelve lookups have returned non-null views.
      return new ActivityMapsSettingsBinding((ConstraintLayout) rootView, btnAddMbtiles, btnAddXyz,
          groupBase, headerBar, listContainer, rbOsm, rbSat, root, scroll, sectionBaseMap,
          sectionCustom, titleBase, titleCustom);
    }
    // getResourceName turns the numeric ID into a readable name of the form package:id/entry, so a
    // missing scroll view is reported by its scroll entry rather than by a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
