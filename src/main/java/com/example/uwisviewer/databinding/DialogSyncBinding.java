/*
 * Holds the seven views of the sync dialog layout, R.layout.dialog_sync, under a ScrollView root:
 * three Buttons, an EditText, a RecyclerView and two TextViews. inflate builds the tree and calls
 * bind, which finds each view by id in field order and passes them all to the private constructor,
 * or throws a NullPointerException naming the first id it could not find. No state beyond these
 * view references is kept.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class DialogSyncBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAuth;

  @NonNull
  public final Button btnRequestSetup;

  @NonNull
  public final Button btnSystemSetupEditor;

  /**
   * Only the widget is held; any text typed into it is read by the caller and is not stored in
   * this binding.
   */
  @NonNull
  public final EditText etPassword;

  /**
   * Bound with no adapter or layout manager, so the log list shows nothing until the caller sets
   * both.
   */
  @NonNull
  public final RecyclerView rvSyncLog;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvSyncLogTitle;

  private DialogSyncBinding(@NonNull ScrollView rootView, @NonNull Button btnAuth,
      @NonNull Button btnRequestSetup, @NonNull Button btnSystemSetupEditor,
      @NonNull EditText etPassword, @NonNull RecyclerView rvSyncLog, @NonNull TextView tvStatus,
      @NonNull TextView tvSyncLogTitle) {
    this.rootView = rootView;
    this.btnAuth = btnAuth;
    this.btnRequestSetup = btnRequestSetup;
    this.btnSystemSetupEditor = btnSystemSetupEditor;
    this.etPassword = etPassword;
    this.rvSyncLog = rvSyncLog;
    this.tvStatus = tvStatus;
    this.tvSyncLogTitle = tvSyncLogTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSyncBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSyncBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so a given parent only supplies layout parameters; attaching
    // is done below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_sync, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSyncBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // A break skips the constructor and reaches the throw; if etPassword and tvStatus were both
    // missing, the block stops at etPassword and the message names only it.
    missingId: {
      id = R.id.btnAuth;
      Button btnAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnAuth == null) {
        break missingId;
      }

      id = R.id.btnRequestSetup;
      Button btnRequestSetup = ViewBindings.findChildViewById(rootView, id);
      if (btnRequestSetup == null) {
        break missingId;
      }

      id = R.id.btnSystemSetupEditor;
      Button btnSystemSetupEditor = ViewBindings.findChildViewById(rootView, id);
      if (btnSystemSetupEditor == null) {
        break missingId;
      }

      id = R.id.etPassword;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.rvSyncLog;
      RecyclerView rvSyncLog = ViewBindings.findChildViewById(rootView, id);
      if (rvSyncLog == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvSyncLogTitle;
      TextView tvSyncLogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncLogTitle == null) {
        break missingId;
      }

      // The ScrollView cast follows all seven lookups, so a root of another type holding every id
      // fails with a ClassCastException.
      return new DialogSyncBinding((ScrollView) rootView, btnAuth, btnRequestSetup,
          btnSystemSetupEditor, etPassword, rvSyncLog, tvStatus, tvSyncLogTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
