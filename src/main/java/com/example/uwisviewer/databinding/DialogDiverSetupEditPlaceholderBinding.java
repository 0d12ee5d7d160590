/*
 * Binds the dialog_diver_setup_edit_placeholder layout, a ScrollView holding one TextView. inflate
 * creates the layout and hands it to bind, which finds that view by ID and throws a
 * NullPointerException naming it if it is absent.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class DialogDiverSetupEditPlaceholderBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView tvPlaceholder;

  private DialogDiverSetupEditPlaceholderBinding(@NonNull ScrollView rootView,
      @NonNull TextView tvPlaceholder) {
    this.rootView = rootView;
    this.tvPlaceholder = tvPlaceholder;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDiverSetupEditPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDiverSetupEditPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that bind gets the ScrollView; addView attaches it when asked
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_diver_setup_edit_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDiverSetupEditPlaceholderBinding bind(@NonNull View rootView) {
    // With only one view to find, the check throws directly instead of breaking out of a labelled
    // block.
    int id = R.id.tvPlaceholder;
    TextView tvPlaceholder = ViewBindings.findChildViewById(rootView, id);
    if (tvPlaceholder == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast throws ClassCastException if the layout root is not a ScrollView.
    return new DialogDiverSetupEditPlaceholderBinding((ScrollView) rootView, tvPlaceholder);
  }
}
