/*
 * Wraps the general setup edit dialog layout in a typed holder: inflate builds the view tree from
 * R.layout.dialog_general_setup_edit, bind looks up 28 required child views by id, and the private
 * constructor stores them in public final fields beside the ScrollView root. Control runs from
 * inflate to bind to the constructor, and bind can also be called on a tree built elsewhere. The
 * result is all or nothing: either every field refers to a view in that one tree, or bind throws a
 * NullPointerException naming the first id it could not find. No listeners, text or values are set
 * on the views.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

/**
 * Instances come only from bind through the private constructor, so a caller holding one can use
 * every field without null checks for as long as it keeps the binding.
 */
public final class DialogGeneralSetupEditBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the root to it, and reached from outside only through
   * getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Eleven Button fields start the list; like every view field here they are final, so each refers
   * to one widget for the life of the binding.
   */
  @NonNull
  public final Button btnLoadFromStorage;

  @NonNull
  public final Button btnMainClear;

  @NonNull
  public final Button btnMainPickOnMap;

  @NonNull
  public final Button btnMainUseCurrentGps;

  @NonNull
  public final Button btnSaveToStorage;

  @NonNull
  public final Button btnSupport1Clear;

  @NonNull
  public final Button btnSupport1PickOnMap;

  @NonNull
  public final Button btnSupport1UseCurrentGps;

  @NonNull
  public final Button btnSupport2Clear;

  @NonNull
  public final Button btnSupport2PickOnMap;

  @NonNull
  public final Button btnSupport2UseCurrentGps;

  /**
   * The eight EditText fields carry no logic of their own: reading, parsing and checking their
   * text is left to whoever holds the binding.
   */
  @NonNull
  public final EditText etMainLat;

  @NonNull
  public final EditText etMainLon;

  @NonNull
  public final EditText etSupport1Id;

  @NonNull
  public final EditText etSupport1Lat;

  @NonNull
  public final EditText etSupport1Lon;

  @NonNull
  public final EditText etSupport2Id;

  @NonNull
  public final EditText etSupport2Lat;

  @NonNull
  public final EditText etSupport2Lon;

  @NonNull
  public final RadioButton rbFullService;

  @NonNull
  public final RadioButton rbOptimizedSpeed;

  /**
   * Nothing here ties each SeekBar to its value TextView; keeping tvSalinityValue and
   * tvTemperatureValue in step with sbSalinity and sbTemperature falls to the caller.
   */
  @NonNull
  public final SeekBar sbSalinity;

  @NonNull
  public final SeekBar sbTemperature;

  @NonNull
  public final TextView tvDiversCount;

  @NonNull
  public final TextView tvDynamicMarksCount;

  @NonNull
  public final TextView tvSalinityValue;

  @NonNull
  public final TextView tvStaticMarksCount;

  @NonNull
  public final TextView tvTemperatureValue;

  private DialogGeneralSetupEditBinding(@NonNull ScrollView rootView,
      @NonNull Button btnLoadFromStorage, @NonNull Button btnMainClear,
      @NonNull Button btnMainPickOnMap, @NonNull Button btnMainUseCurrentGps,
      @NonNull Button btnSaveToStorage, @NonNull Button btnSupport1Clear,
      @NonNull Button btnSupport1PickOnMap, @NonNull Button btnSupport1UseCurrentGps,
      @NonNull Button btnSupport2Clear, @NonNull Button btnSupport2PickOnMap,
      @NonNull Button btnSupport2UseCurrentGps, @NonNull EditText etMainLat,
      @NonNull EditText etMainLon, @NonNull EditText etSupport1Id, @NonNull EditText etSupport1Lat,
      @NonNull EditText etSupport1Lon, @NonNull EditText etSupport2Id,
      @NonNull EditText etSupport2Lat, @NonNull EditText etSupport2Lon,
      @NonNull RadioButton rbFullService, @NonNull RadioButton rbOptimizedSpeed,
      @NonNull SeekBar sbSalinity, @NonNull SeekBar sbTemperature, @NonNull TextView tvDiversCount,
      @NonNull TextView tvDynamicMarksCount, @NonNull TextView tvSalinityValue,
      @NonNull TextView tvStaticMarksCount, @NonNull TextView tvTemperatureValue) {
    this.rootView = rootView;
    this.btnLoadFromStorage = btnLoadFromStorage;
    this.btnMainClear = btnMainClear;
    this.btnMainPickOnMap = btnMainPickOnMap;
    this.btnMainUseCurrentGps = btnMainUseCurrentGps;
    this.btnSaveToStorage = btnSaveToStorage;
    this.btnSupport1Clear = btnSupport1Clear;
    this.btnSupport1PickOnMap = btnSupport1PickOnMap;
    this.btnSupport1UseCurrentGps = btnSupport1UseCurrentGps;
    this.btnSupport2Clear = btnSupport2Clear;
    this.btnSupport2PickOnMap = btnSupport2PickOnMap;
    this.btnSupport2UseCurrentGps = btnSupport2UseCurrentGps;
    this.etMainLat = etMainLat;
    this.etMainLon = etMainLon;
    this.etSupport1Id = etSupport1Id;
    this.etSupport1Lat = etSupport1Lat;
    this.etSupport1Lon = etSupport1Lon;
    this.etSupport2Id = etSupport2Id;
    this.etSupport2Lat = etSupport2Lat;
    this.etSupport2Lon = etSupport2Lon;
    this.rbFullService = rbFullService;
    this.rbOptimizedSpeed = rbOptimizedSpeed;
    this.sbSalinity = sbSalinity;
    this.sbTemperature = sbTemperature;
    this.tvDiversCount = tvDiversCount;
    this.tvDynamicMarksCount = tvDynamicMarksCount;
    this.tvSalinityValue = tvSalinityValue;
    this.tvStaticMarksCount = tvStaticMarksCount;
    this.tvTemperatureValue = tvTemperatureValue;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same root on every call, the view under which every field was found.
    return rootView;
  }

  /**
   * Shorthand for the three-argument inflate with no parent and no attaching; with a null parent,
   * the root's layout parameters from XML are not applied during inflation.
   */
  @NonNull
  public static DialogGeneralSetupEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGeneralSetupEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so a given parent only supplies layout parameters for the
    // root; attaching, when asked for, is done by hand just below, and bind then runs on the root
    // either way.
    View root = inflater.inflate(R.layout.dialog_general_setup_edit, parent, false);
    // Passing attachToParent as true needs a non-null parent, or addView throws a
    // NullPointerException before any view is looked up.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds all 28 ids and whose root is a ScrollView, whether or not it
   * came from inflate.
   */
  @NonNull
  public static DialogGeneralSetupEditBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // A break from this labeled block skips the constructor and falls through to the throw, so a
    // binding is returned only when all 28 lookups succeed.
    missingId: {
      // Lookups run in field order and stop at the first null; if btnMainClear and etMainLat were
      // both absent, the block breaks at btnMainClear and etMainLat is never tried.
      id = R.id.btnLoadFromStorage;
      // The generic lookup casts to the declared type, so a view found under this id that is not a
      // Button fails with a ClassCastException rather than the missing-view message.
      Button btnLoadFromStorage = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadFromStorage == null) {
        break missingId;
      }

      id = R.id.btnMainClear;
      Button btnMainClear = ViewBindings.findChildViewById(rootView, id);
      if (btnMainClear == null) {
        break missingId;
      }

      id = R.id.btnMainPickOnMap;
      Button btnMainPickOnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnMainPickOnMap == null) {
        break missingId;
      }

      id = R.id.btnMainUseCurrentGps;
      Button btnMainUseCurrentGps = ViewBindings.findChildViewById(rootView, id);
      if (btnMainUseCurrentGps == null) {
        break missingId;
      }

      id = R.id.btnSaveToStorage;
      Button btnSaveToStorage = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveToStorage == null) {
        break missingId;
      }

      id = R.id.btnSupport1Clear;
      Button btnSupport1Clear = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport1Clear == null) {
        break missingId;
      }

      id = R.id.btnSupport1PickOnMap;
      Button btnSupport1PickOnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport1PickOnMap == null) {
        break missingId;
      }

      id = R.id.btnSupport1UseCurrentGps;
      Button btnSupport1UseCurrentGps = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport1UseCurrentGps == null) {
        break missingId;
      }

      id = R.id.btnSupport2Clear;
      Button btnSupport2Clear = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport2Clear == null) {
        break missingId;
      }

      id = R.id.btnSupport2PickOnMap;
      Button btnSupport2PickOnMap = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport2PickOnMap == null) {
        break missingId;
      }

      id = R.id.btnSupport2UseCurrentGps;
      Button btnSupport2UseCurrentGps = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport2UseCurrentGps == null) {
        break missingId;
      }

      id = R.id.etMainLat;
      EditText etMainLat = ViewBindings.findChildViewById(rootView, id);
      if (etMainLat == null) {
        break missingId;
      }

      id = R.id.etMainLon;
      EditText etMainLon = ViewBindings.findChildViewById(rootView, id);
      if (etMainLon == null) {
        break missingId;
      }

      id = R.id.etSupport1Id;
      EditText etSupport1Id = ViewBindings.findChildViewById(rootView, id);
      if (etSupport1Id == null) {
        break missingId;
      }

      id = R.id.etSupport1Lat;
      EditText etSupport1Lat = ViewBindings.findChildViewById(rootView, id);
      if (etSupport1Lat == null) {
        break missingId;
      }

      id = R.id.etSupport1Lon;
      EditText etSupport1Lon = ViewBindings.findChildViewById(rootView, id);
      if (etSupport1Lon == null) {
        break missingId;
      }

      id = R.id.etSupport2Id;
      EditText etSupport2Id = ViewBindings.findChildViewById(rootView, id);
      if (etSupport2Id == null) {
        break missingId;
      }

      id = R.id.etSupport2Lat;
      EditText etSupport2Lat = ViewBindings.findChildViewById(rootView, id);
      if (etSupport2Lat == null) {
        break missingId;
      }

      id = R.id.etSupport2Lon;
      EditText etSupport2Lon = ViewBindings.findChildViewById(rootView, id);
      if (etSupport2Lon == null) {
        break missingId;
      }

      id = R.id.rbFullService;
      RadioButton rbFullService = ViewBindings.findChildViewById(rootView, id);
      if (rbFullService == null) {
        break missingId;
      }

      id = R.id.rbOptimizedSpeed;
      RadioButton rbOptimizedSpeed = ViewBindings.findChildViewById(rootView, id);
      if (rbOptimizedSpeed == null) {
        break missingId;
      }

      id = R.id.sbSalinity;
      SeekBar sbSalinity = ViewBindings.findChildViewById(rootView, id);
      if (sbSalinity == null) {
        break missingId;
      }

      id = R.id.sbTemperature;
      SeekBar sbTemperature = ViewBindings.findChildViewById(rootView, id);
      if (sbTemperature == null) {
        break missingId;
      }

      id = R.id.tvDiversCount;
      TextView tvDiversCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDiversCount == null) {
        break missingId;
      }

      id = R.id.tvDynamicMarksCount;
      TextView tvDynamicMarksCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDynamicMarksCount == null) {
        break missingId;
      }

      id = R.id.tvSalinityValue;
      TextView tvSalinityValue = ViewBindings.findChildViewById(rootView, id);
      if (tvSalinityValue == null) {
        break missingId;
      }

      id = R.id.tvStaticMarksCount;
      TextView tvStaticMarksCount = ViewBindings.findChildViewById(rootView, id);
      if (tvStaticMarksCount == null) {
        break missingId;
      }

      // This is the last of the 28 checks; passing it means every field is ready for the
      // constructor.
      id = R.id.tvTemperatureValue;
      TextView tvTemperatureValue = ViewBindings.findChildViewById(rootView, id);
      if (tvTemperatureValue == null) {
        break missingId;
      }

      // The cast comes only after all lookups, so a non-ScrollView root that holds every id fails
      // here with a ClassCastException instead of the missing-view exception.
      return new DialogGeneralSetupEditBinding((ScrollView) rootView, btnLoadFromStorage,
          btnMainClear, btnMainPickOnMap, btnMainUseCurrentGps, btnSaveToStorage,
          btnSupport1Clear, btnSupport1PickOnMap, btnSupport1UseCurrentGps, btnSupport2Clear,
          btnSupport2PickOnMap, btnSupport2UseCurrentGps, etMainLat, etMainLon, etSupport1Id,
          etSupport1Lat, etSupport1Lon, etSupport2Id, etSupport2Lat, etSupport2Lon, rbFullService,
          rbOptimizedSpeed, sbSalinity, sbTemperature, tvDiversCount, tvDynamicMarksCount,
          tvSalinityValue, tvStaticMarksCount, tvTemperatureValue);
    }
    // getResourceName turns the numeric id into its full resource name, so with btnMainClear
    // missing the message ends in id/btnMainClear rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here instead of returning null is what lets every field and the return value be
    // marked @NonNull.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
