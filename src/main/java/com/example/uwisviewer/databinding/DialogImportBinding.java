/*
 * Holds the seven views of the import dialog layout, R.layout.dialog_import, under a ScrollView
 * root: three Buttons, two RadioButtons, a RadioGroup and a TextView. inflate builds the tree and
 * hands it to bind, which looks up each view by id in field order and either passes all of them to
 * the private constructor or throws a NullPointerException naming the first id not found. No
 * listeners or values are set here.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class DialogImportBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnImport;

  @NonNull
  public final Button btnPick;

  @NonNull
  public final RadioButton radioGeoJson;

  @NonNull
  public final RadioButton radioGpx;

  /**
   * rgFormat and the two RadioButtons are found independently by id; nothing here checks that the
   * buttons sit inside that group or which one is checked.
   */
  @NonNull
  public final RadioGroup rgFormat;

  @NonNull
  public final TextView txtPicked;

  private DialogImportBinding(@NonNull ScrollView rootView, @NonNull Button btnCancel,
      @NonNull Button btnImport, @NonNull Button btnPick, @NonNull RadioButton radioGeoJson,
      @NonNull RadioButton radioGpx, @NonNull RadioGroup rgFormat, @NonNull TextView txtPicked) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnImport = btnImport;
    this.btnPick = btnPick;
    this.radioGeoJson = radioGeoJson;
    this.radioGpx = radioGpx;
    this.rgFormat = rgFormat;
    this.txtPicked = txtPicked;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so a given parent only supplies layout parameters; attaching
    // happens below, and attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.dialog_import, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImportBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // Any break skips the constructor call and reaches the throw, so the seven lookups are all or
    // nothing; with btnImport and txtPicked both absent, only btnImport is named.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnImport;
      Button btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btnPick;
      Button btnPick = ViewBindings.findChildViewById(rootView, id);
      if (btnPick == null) {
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

      id = R.id.rgFormat;
      RadioGroup rgFormat = ViewBindings.findChildViewById(rootView, id);
      if (rgFormat == null) {
        break missingId;
      }

      id = R.id.txtPicked;
      TextView txtPicked = ViewBindings.findChildViewById(rootView, id);
      if (txtPicked == null) {
        break missingId;
      }

      // The ScrollView cast runs after every lookup, so a root of another type fails with a
      // ClassCastException instead of the missing-view message.
      return new DialogImportBinding((ScrollView) rootView, btnCancel, btnImport, btnPick,
          radioGeoJson, radioGpx, rgFormat, txtPicked);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
