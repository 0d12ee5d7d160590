/*
 * Binds the item_diver_row layout: a LinearLayout root holding a plain View named colorSwatch and
 * two TextViews. inflate expands the layout and delegates to bind, which checks the three ids in
 * order and fails on the first one it cannot find.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class ItemDiverRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed only as View, so it offers no TextView or ImageView methods without a cast.
   */
  @NonNull
  public final View colorSwatch;

  @NonNull
  public final TextView txtCount;

  @NonNull
  public final TextView txtTitle;

  private ItemDiverRowBinding(@NonNull LinearLayout rootView, @NonNull View colorSwatch,
      @NonNull TextView txtCount, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.colorSwatch = colorSwatch;
    this.txtCount = txtCount;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDiverRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiverRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the LinearLayout as the return value; the optional addView
    // attaches it afterwards.
    View root = inflater.inflate(R.layout.item_diver_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiverRowBinding bind(@NonNull View rootView) {
    int id;
    // If colorSwatch is found but txtCount is not, the break leaves id at txtCount and txtTitle is
    // never searched.
    missingId: {
      id = R.id.colorSwatch;
      View colorSwatch = ViewBindings.findChildViewById(rootView, id);
      if (colorSwatch == null) {
        break missingId;
      }

      id = R.id.txtCount;
      TextView txtCount = ViewBindings.findChildViewById(rootView, id);
      if (txtCount == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      return new ItemDiverRowBinding((LinearLayout) rootView, colorSwatch, txtCount, txtTitle);
    }
    // Reached only through a break; the resource name of the failing id goes into the
    // NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
