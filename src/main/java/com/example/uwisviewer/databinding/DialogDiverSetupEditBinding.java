/*
 * Binds the dialog_diver_setup_edit layout, a ScrollView holding three buttons, four EditText
 * fields, a spinner and two text views. Either inflate overload creates the view tree and passes
 * its root to bind. bind finds each of the ten children by ID in turn and throws a
 * NullPointerException naming the first one that is missing. The finished binding exposes those
 * views as public final fields and returns the ScrollView from getRoot; no view is looked up again
 * after construction.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class DialogDiverSetupEditBinding implements ViewBinding {
  /**
   * Outermost view of the layout; there is no separate public root field, so getRoot is the only
   * way to reach it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnLoadFromStorage;

  @NonNull
  public final Button btnRemoveDiver;

  @NonNull
  public final Button btnSaveToStorage;

  @NonNull
  public final EditText etAlias;

  @NonNull
  public final EditText etFirstName;

  @NonNull
  public final EditText etLastName;

  @NonNull
  public final EditText etUnitSerial;

  @NonNull
  public final Spinner spDiveBuddy;

  @NonNull
  public final TextView tvDiverId;

  @NonNull
  public final TextView tvTitle;

  /**
   * Called only from bind, after each view has been checked to be non-null.
   */
  private DialogDiverSetupEditBinding(@NonNull ScrollView rootView,
      @NonNull Button btnLoadFromStorage, @NonNull Button btnRemoveDiver,
      @NonNull Button btnSaveToStorage, @NonNull EditText etAlias, @NonNull EditText etFirstName,
      @NonNull EditText etLastName, @NonNull EditText etUnitSerial, @NonNull Spinner spDiveBuddy,
      @NonNull TextView tvDiverId, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnLoadFromStorage = btnLoadFromStorage;
    this.btnRemoveDiver = btnRemoveDiver;
    this.btnSaveToStorage = btnSaveToStorage;
    this.etAlias = etAlias;
    this.etFirstName = etFirstName;
    this.etLastName = etLastName;
    this.etUnitSerial = etUnitSerial;
    this.spDiveBuddy = spDiveBuddy;
    this.tvDiverId = tvDiverId;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDiverSetupEditBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDiverSetupEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view, so it returns the ScrollView itself, which bind
    // needs; parent, if given, still shapes the layout params.
    View root = inflater.inflate(R.layout.dialog_diver_setup_edit, parent, false);
    // A true attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDiverSetupEditBinding bind(@NonNull View rootView) {
    // Updated before each lookup so the error path knows which ID failed.
    int id;
    missingId: {
      id = R.id.btnLoadFromStorage;
      Button btnLoadFromStorage = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadFromStorage == null) {
        break missingId;
      }

      id = R.id.btnRemoveDiver;
      Button btnRemoveDiver = ViewBindings.findChildViewById(rootView, id);
      if (btnRemoveDiver == null) {
        break missingId;
      }

      id = R.id.btnSaveToStorage;
      Button btnSaveToStorage = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveToStorage == null) {
        break missingId;
      }

      id = R.id.etAlias;
      EditText etAlias = ViewBindings.findChildViewById(rootView, id);
      if (etAlias == null) {
        break missingId;
      }

      id = R.id.etFirstName;
      EditText etFirstName = ViewBindings.findChildViewById(rootView, id);
      if (etFirstName == null) {
        break missingId;
      }

      id = R.id.etLastName;
      EditText etLastName = ViewBindings.findChildViewById(rootView, id);
      if (etLastName == null) {
        break missingId;
      }

      id = R.id.etUnitSerial;
      EditText etUnitSerial = ViewBindings.findChildViewById(rootView, id);
      if (etUnitSerial == null) {
        break missingId;
      }

      id = R.id.spDiveBuddy;
      Spinner spDiveBuddy = ViewBindings.findChildViewById(rootView, id);
      if (spDiveBuddy == null) {
        break missingId;
      }

      id = R.id.tvDiverId;
      TextView tvDiverId = ViewBindings.findChildViewById(rootView, id);
      if (tvDiverId == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a ScrollView; any other type throws
      // ClassCastException here.
      return new DialogDiverSetupEditBinding((ScrollView) rootView, btnLoadFromStorage,
          btnRemoveDiver, btnSaveToStorage, etAlias, etFirstName, etLastName, etUnitSerial,
          spDiveBuddy, tvDiverId, tvTitle);
    }
    // Example: if etUnitSerial is absent, the block breaks with id set to R.id.etUnitSerial, and
    // the message ends with that resource's full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
