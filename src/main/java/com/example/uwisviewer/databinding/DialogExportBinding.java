/*
 * Binds the dialog_export layout, a ScrollView with OK and Cancel buttons, a radio group, four
 * radio buttons, a container layout and a text view. inflate builds the view tree and passes it to
 * bind, which looks up all nine children by ID in a fixed order. The first missing child ends the
 * lookups with a NullPointerException carrying its resource name. The resulting binding holds each
 * view in a public final field and returns the ScrollView from getRoot.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;
import com.google.android.material.button.MaterialButton;

public final class DialogExportBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Typed as MaterialButton, so the layout must declare that class here; a plain Button would fail
   * with ClassCastException when bind assigns the lookup result.
   */
  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnOk;

  @NonNull
  public final LinearLayout containerDivers;

  @NonNull
  public final RadioButton radioCsv;

  @NonNull
  public final RadioButton radioGeoJson;

  @NonNull
  public final RadioButton radioGpx;

  @NonNull
  public final RadioButton radioKml;

  /**
   * Found separately from the four radio buttons; bind checks each one on its own and does not
   * check how they are nested.
   */
  @NonNull
  public final RadioGroup rgFormat;

  @NonNull
  public final TextView txtEmpty;

  private DialogExportBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnOk, @NonNull LinearLayout containerDivers,
      @NonNull RadioButton radioCsv, @NonNull RadioButton radioGeoJson,
      @NonNull RadioButton radioGpx, @NonNull RadioButton radioKml, @NonNull RadioGroup rgFormat,
      @NonNull TextView txtEmpty) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.containerDivers = containerDivers;
    this.radioCsv = radioCsv;
    this.radioGeoJson = radioGeoJson;
    this.radioGpx = radioGpx;
    this.radioKml = radioKml;
    this.rgFormat = rgFormat;
    this.txtEmpty = txtEmpty;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view, so bind gets the ScrollView root; parent still
    // supplies layout params.
    View root = inflater.inflate(R.layout.dialog_export, parent, false);
    // A true attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExportBinding bind(@NonNull View rootView) {
    // Set before each lookup so the error path reports the view that failed.
    int id;
    missingId: {
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnOk;
      MaterialButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.containerDivers;
      LinearLayout containerDivers = ViewBindings.findChildViewById(rootView, id);
      if (containerDivers == null) {
        break missingId;
      }

      id = R.id.radioCsv;
      RadioButton radioCsv = ViewBindings.findChildViewById(rootView, id);
      if (radioCsv == null) {
        break missingId;
      }

      id = R.id.radioGeoJson;
      RadioButton radioGeoJson = ViewBindings.findChildViewById(rootView, id);
      if (radioGeoJson == null) {
        break missingId;
      }

      id = R.id.radioGpx;
      RadioButton radioGpx = ViewBindings.findChildViewById(rootView, id);
      if (radioGpx == null) {
        break missingId;
      }

      id = R.id.radioKml;
      RadioButton radioKml = ViewBindings.findChildViewById(rootView, id);
      if (radioKml == null) {
        break missingId;
      }

      id = R.id.rgFormat;
      RadioGroup rgFormat = ViewBindings.findChildViewById(rootView, id);
      if (rgFormat == null) {
        break missingId;
      }

      id = R.id.txtEmpty;
      TextView txtEmpty = ViewBindings.findChildViewById(rootView, id);
      if (txtEmpty == null) {
        break missingId;
      }

      // Reached only after all nine lookups return views; the ScrollView cast throws
      // ClassCastException if the root is another type.
      return new DialogExportBinding((ScrollView) rootView, btnCancel, btnOk, containerDivers,
          radioCsv, radioGeoJson, radioGpx, radioKml, rgFormat, txtEmpty);
    }
    // For example, a layout lacking txtEmpty fails at the last check, so id is R.id.txtEmpty and
    // that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
