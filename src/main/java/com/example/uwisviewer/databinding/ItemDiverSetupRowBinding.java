/*
 * Binds the item_diver_setup_row layout, a LinearLayout root with a title TextView and a subtitle
 * TextView. inflate expands the layout and passes the root to bind, which looks up both ids and
 * either returns the binding or throws, naming the missing one.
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

public final class ItemDiverSetupRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvDiverSubtitle;

  @NonNull
  public final TextView tvDiverTitle;

  /**
   * Takes views already verified by bind; it performs no checks of its own.
   */
  private ItemDiverSetupRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvDiverSubtitle, @NonNull TextView tvDiverTitle) {
    this.rootView = rootView;
    this.tvDiverSubtitle = tvDiverSubtitle;
    this.tvDiverTitle = tvDiverTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDiverSetupRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiverSetupRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false here means inflate returns the row's root, not parent, even when a parent is
    // supplied for layout params.
    View root = inflater.inflate(R.layout.item_diver_setup_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiverSetupRowBinding bind(@NonNull View rootView) {
    int id;
    // The subtitle is searched first, so when both views are absent the exception names
    // tvDiverSubtitle.
    missingId: {
      id = R.id.tvDiverSubtitle;
      TextView tvDiverSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDiverSubtitle == null) {
        break missingId;
      }

      id = R.id.tvDiverTitle;
      TextView tvDiverTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDiverTitle == null) {
        break missingId;
      }

      // The cast requires the row's root to be a LinearLayout.
      return new ItemDiverSetupRowBinding((LinearLayout) rootView, tvDiverSubtitle, tvDiverTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
