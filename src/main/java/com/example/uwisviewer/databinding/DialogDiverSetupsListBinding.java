/*
 * Binds the dialog_diver_setups_list layout, a ScrollView with an add button, a RecyclerView and a
 * title. The inflate overloads build the view tree and call bind, which fetches the three children
 * by ID. bind throws a NullPointerException naming the first missing child, or else returns a
 * binding whose fields hold all three.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class DialogDiverSetupsListBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAddNewDiver;

  /**
   * Bound as found; nothing here sets an adapter or a layout manager on it.
   */
  @NonNull
  public final RecyclerView rvDivers;

  @NonNull
  public final TextView tvTitle;

  private DialogDiverSetupsListBinding(@NonNull ScrollView rootView,
      @NonNull Button btnAddNewDiver, @NonNull RecyclerView rvDivers, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnAddNewDiver = btnAddNewDiver;
    this.rvDivers = rvDivers;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDiverSetupsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDiverSetupsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that the returned view is the ScrollView itself; attaching through
    // addView below needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_diver_setups_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDiverSetupsListBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block by break means a lookup failed; reaching the return means all three
    // lookups succeeded.
    missingId: {
      id = R.id.btnAddNewDiver;
      Button btnAddNewDiver = ViewBindings.findChildViewById(rootView, id);
      if (btnAddNewDiver == null) {
        break missingId;
      }

      id = R.id.rvDivers;
      RecyclerView rvDivers = ViewBindings.findChildViewById(rootView, id);
      if (rvDivers == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new DialogDiverSetupsListBinding((ScrollView) rootView, btnAddNewDiver, rvDivers,
          tvTitle);
    }
    // Converts the failed ID to its resource name so the message is readable, for example one
    // ending in rvDivers.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
