/*
 * Holds direct references to the ten child views of the dialog_system_setup_editor layout, so
 * callers reach its buttons and text views without repeated lookups. Callers either call inflate,
 * which expands the layout and hands its root to bind, or call bind on a root they already have.
 * bind looks up every child id in a fixed order and builds the instance only when all are found.
 * The fields are final, so one instance reflects one view tree for its whole life.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class DialogSystemSetupEditorBinding implements ViewBinding {
  /**
   * The layout's top-level ScrollView, returned by getRoot; it is the view passed to bind itself,
   * not a looked-up child.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnEditDiverSetups;

  @NonNull
  public final Button btnEditGeneralSetups;

  @NonNull
  public final Button btnEditMessageSetups;

  @NonNull
  public final Button btnRequestEndDive;

  @NonNull
  public final Button btnRequestSetups;

  @NonNull
  public final Button btnRequestStartDive;

  @NonNull
  public final Button btnSendSetups;

  @NonNull
  public final TextView tvDiveStatus;

  @NonNull
  public final TextView tvDiveStatusTitle;

  @NonNull
  public final TextView tvLastResult;

  /**
   * Stores views that bind has already found and checked for null; it does no lookup of its own.
   */
  private DialogSystemSetupEditorBinding(@NonNull ScrollView rootView,
      @NonNull Button btnEditDiverSetups, @NonNull Button btnEditGeneralSetups,
      @NonNull Button btnEditMessageSetups, @NonNull Button btnRequestEndDive,
      @NonNull Button btnRequestSetups, @NonNull Button btnRequestStartDive,
      @NonNull Button btnSendSetups, @NonNull TextView tvDiveStatus,
      @NonNull TextView tvDiveStatusTitle, @NonNull TextView tvLastResult) {
    this.rootView = rootView;
    this.btnEditDiverSetups = btnEditDiverSetups;
    this.btnEditGeneralSetups = btnEditGeneralSetups;
    this.btnEditMessageSetups = btnEditMessageSetups;
    this.btnRequestEndDive = btnRequestEndDive;
    this.btnRequestSetups = btnRequestSetups;
    this.btnRequestStartDive = btnRequestStartDive;
    this.btnSendSetups = btnSendSetups;
    this.tvDiveStatus = tvDiveStatus;
    this.tvDiveStatusTitle = tvDiveStatusTitle;
    this.tvLastResult = tvLastResult;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static DialogSystemSetupEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSystemSetupEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToParent fixed to false so the inflater can still build
    // layout params from it while returning the layout root rather than the parent; attaching is
    // then done by hand below.
    View root = inflater.inflate(R.layout.dialog_system_setup_editor, parent, false);
    // parent must be non-null when attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSystemSetupEditorBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id of the
    // lookup that failed.
    int id;
    // Each lookup sets id first and breaks out on null, so the first missing view in this order
    // ends the search; for example, if btnRequestSetups is absent, btnRequestStartDive and later
    // ids are never looked up.
    missingId: {
      id = R.id.btnEditDiverSetups;
      Button btnEditDiverSetups = ViewBindings.findChildViewById(rootView, id);
      if (btnEditDiverSetups == null) {
        break missingId;
      }

      id = R.id.btnEditGeneralSetups;
      Button btnEditGeneralSetups = ViewBindings.findChildViewById(rootView, id);
      if (btnEditGeneralSetups == null) {
        break missingId;
      }

      id = R.id.btnEditMessageSetups;
      Button btnEditMessageSetups = ViewBindings.findChildViewById(rootView, id);
      if (btnEditMessageSetups == null) {
        break missingId;
      }

      id = R.id.btnRequestEndDive;
      Button btnRequestEndDive = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestEndDive == null) {
        break missingId;
      }

      id = R.id.btnRequestSetups;
      Button btnRequestSetups = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestSetups == null) {
        break missingId;
      }

      id = R.id.btnRequestStartDive;
      Button btnRequestStartDive = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestStartDive == null) {
        break missingId;
      }

      id = R.id.btnSendSetups;
      Button btnSendSetups = ViewBindings.findChildViewById(rootView, id);
      if (btnSendSetups == null) {
        break missingId;
      }

      id = R.id.tvDiveStatus;
      TextView tvDiveStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDiveStatus == null) {
        break missingId;
      }

      id = R.id.tvDiveStatusTitle;
      TextView tvDiveStatusTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDiveStatusTitle == null) {
        break missingId;
      }

      id = R.id.tvLastResult;
      TextView tvLastResult = ViewBindings.findChildViewById(rootView, id);
      if (tvLastResult == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; any other root type makes it throw
      // ClassCastException.
      return new DialogSystemSetupEditorBinding((ScrollView) rootView, btnEditDiverSetups,
          btnEditGeneralSetups, btnEditMessageSetups, btnRequestEndDive, btnRequestSetups,
          btnRequestStartDive, btnSendSetups, tvDiveStatus, tvDiveStatusTitle, tvLastResult);
    }
    // Only reached through a break; getResourceName turns the numeric id into its full resource
    // name so the exception message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
