/*
 * Keeps typed references to the five edit fields and four labels of the dialog_user_mark layout,
 * which has a LinearLayout root. inflate expands the layout and delegates to bind, which resolves
 * each child id in turn and either builds the binding or throws, naming the first id it could not
 * find.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class DialogUserMarkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText edtAlias;

  @NonNull
  public final EditText edtDepth;

  @NonNull
  public final EditText edtDesc;

  @NonNull
  public final EditText edtLat;

  @NonNull
  public final EditText edtLon;

  @NonNull
  public final TextView lblAlias;

  @NonNull
  public final TextView lblCoords;

  @NonNull
  public final TextView lblDepth;

  @NonNull
  public final TextView lblDesc;

  private DialogUserMarkBinding(@NonNull LinearLayout rootView, @NonNull EditText edtAlias,
      @NonNull EditText edtDepth, @NonNull EditText edtDesc, @NonNull EditText edtLat,
      @NonNull EditText edtLon, @NonNull TextView lblAlias, @NonNull TextView lblCoords,
      @NonNull TextView lblDepth, @NonNull TextView lblDesc) {
    this.rootView = rootView;
    this.edtAlias = edtAlias;
    this.edtDepth = edtDepth;
    this.edtDesc = edtDesc;
    this.edtLat = edtLat;
    this.edtLon = edtLon;
    this.lblAlias = lblAlias;
    this.lblCoords = lblCoords;
    this.lblDepth = lblDepth;
    this.lblDesc = lblDesc;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the view is created detached and without
   * parent-derived layout params.
   */
  @NonNull
  public static DialogUserMarkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUserMarkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here keeps the return value as the layout root rather than parent, which bind
    // relies on.
    View root = inflater.inflate(R.layout.dialog_user_mark, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUserMarkBinding bind(@NonNull View rootView) {
    // Holds the id most recently tried, so the code after the labeled block knows which lookup
    // broke out.
    int id;
    // Lookups run in the order of the fields and the block is left at the first null: if edtLat is
    // absent, the exception names edtLat even when edtLon is also missing.
    missingId: {
      id = R.id.edtAlias;
      EditText edtAlias = ViewBindings.findChildViewById(rootView, id);
      if (edtAlias == null) {
        break missingId;
      }

      id = R.id.edtDepth;
      EditText edtDepth = ViewBindings.findChildViewById(rootView, id);
      if (edtDepth == null) {
        break missingId;
      }

      id = R.id.edtDesc;
      EditText edtDesc = ViewBindings.findChildViewById(rootView, id);
      if (edtDesc == null) {
        break missingId;
      }

      id = R.id.edtLat;
      EditText edtLat = ViewBindings.findChildViewById(rootView, id);
      if (edtLat == null) {
        break missingId;
      }

      id = R.id.edtLon;
      EditText edtLon = ViewBindings.findChildViewById(rootView, id);
      if (edtLon == null) {
        break missingId;
      }

      id = R.id.lblAlias;
      TextView lblAlias = ViewBindings.findChildViewById(rootView, id);
      if (lblAlias == null) {
        break missingId;
      }

      id = R.id.lblCoords;
      TextView lblCoords = ViewBindings.findChildViewById(rootView, id);
      if (lblCoords == null) {
        break missingId;
      }

      id = R.id.lblDepth;
      TextView lblDepth = ViewBindings.findChildViewById(rootView, id);
      if (lblDepth == null) {
        break missingId;
      }

      id = R.id.lblDesc;
      TextView lblDesc = ViewBindings.findChildViewById(rootView, id);
      if (lblDesc == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; the cast requires a LinearLayout root.
      return new DialogUserMarkBinding((LinearLayout) rootView, edtAlias, edtDepth, edtDesc, edtLat,
          edtLon, lblAlias, lblCoords, lblDepth, lblDesc);
    }
    // getResourceName gives the full package-qualified name of the failing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
