/*
 * Holds the seven views of the alarm-sending dialog layout, R.layout.dialog_send_alarm, under a
 * ScrollView root: two Buttons, a RecyclerView, a Spinner, a SwitchCompat and two TextViews.
 * inflate builds the tree and calls bind, which finds every view by id in field order and hands
 * them to the private constructor, or throws a NullPointerException naming the first missing id.
 * The views come back as laid out, with no adapters or listeners attached.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class DialogSendAlarmBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnSend;

  /**
   * Bound bare: the RecyclerView shows no items until the caller gives it an adapter and a layout
   * manager, neither of which is set here.
   */
  @NonNull
  public final RecyclerView rvDivers;

  /**
   * The Spinner likewise has no adapter set here, so it stays empty until the caller supplies one.
   */
  @NonNull
  public final Spinner spnAlarm;

  @NonNull
  public final SwitchCompat swAllDivers;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  private DialogSendAlarmBinding(@NonNull ScrollView rootView, @NonNull Button btnCancel,
      @NonNull Button btnSend, @NonNull RecyclerView rvDivers, @NonNull Spinner spnAlarm,
      @NonNull SwitchCompat swAllDivers, @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSend = btnSend;
    this.rvDivers = rvDivers;
    this.spnAlarm = spnAlarm;
    this.swAllDivers = swAllDivers;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSendAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSendAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_send_alarm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSendAlarmBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSend;
      Button btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.rvDivers;
      RecyclerView rvDivers = ViewBindings.findChildViewById(rootView, id);
      if (rvDivers == null) {
        break missingId;
      }

      id = R.id.spnAlarm;
      Spinner spnAlarm = ViewBindings.findChildViewById(rootView, id);
      if (spnAlarm == null) {
        break missingId;
      }

      id = R.id.swAllDivers;
      // The lookup casts to SwitchCompat, so a platform Switch or other view under this id throws
      // a ClassCastException rather than counting as missing.
      SwitchCompat swAllDivers = ViewBindings.findChildViewById(rootView, id);
      if (swAllDivers == null) {
        break missingId;
      }

      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only if all seven lookups found a view; the root's cast to ScrollView is checked
      // last.
      return new DialogSendAlarmBinding((ScrollView) rootView, btnCancel, btnSend, rvDivers,
          spnAlarm, swAllDivers, tvSubtitle, tvTitle);
    }
    // The resource name, not the raw integer, goes into the message, so a missing spnAlarm is
    // reported by its id name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
