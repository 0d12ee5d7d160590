/*
 * Gives typed access to the thirteen child views of the fragment_license layout, which sit under a
 * ScrollView root: five buttons, two edit fields, an image view, a spinner and four text views.
 * Callers get an instance from inflate, which expands the layout and passes its root to bind, or
 * from bind directly on an existing tree. bind resolves each id one after another and constructs
 * the binding only if none is missing; otherwise it throws with the missing id's name.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

public final class FragmentLicenseBinding implements ViewBinding {
  /**
   * The layout's top-level ScrollView; kept private and exposed through getRoot, unlike the public
   * child fields.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCheckUpdates;

  @NonNull
  public final Button btnPasteLicense;

  @NonNull
  public final Button btnScanQr;

  @NonNull
  public final Button btnSendEmail;

  @NonNull
  public final Button btnShowRequestQr;

  @NonNull
  public final EditText etEmail;

  @NonNull
  public final EditText etOrder;

  @NonNull
  public final ImageView ivRequestQr;

  @NonNull
  public final Spinner spPlan;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvDaysLeft;

  @NonNull
  public final TextView tvDeviceFp;

  @NonNull
  public final TextView tvRequestLicense;

  /**
   * Receives the root and children exactly as bind found them; every parameter is already known to
   * be non-null.
   */
  private FragmentLicenseBinding(@NonNull ScrollView rootView, @NonNull Button btnCheckUpdates,
      @NonNull Button btnPasteLicense, @NonNull Button btnScanQr, @NonNull Button btnSendEmail,
      @NonNull Button btnShowRequestQr, @NonNull EditText etEmail, @NonNull EditText etOrder,
      @NonNull ImageView ivRequestQr, @NonNull Spinner spPlan, @NonNull TextView tvAppVersion,
      @NonNull TextView tvDaysLeft, @NonNull TextView tvDeviceFp,
      @NonNull TextView tvRequestLicense) {
    this.rootView = rootView;
    this.btnCheckUpdates = btnCheckUpdates;
    this.btnPasteLicense = btnPasteLicense;
    this.btnScanQr = btnScanQr;
    this.btnSendEmail = btnSendEmail;
    this.btnShowRequestQr = btnShowRequestQr;
    this.etEmail = etEmail;
    this.etOrder = etOrder;
    this.ivRequestQr = ivRequestQr;
    this.spPlan = spPlan;
    this.tvAppVersion = tvAppVersion;
    this.tvDaysLeft = tvDaysLeft;
    this.tvDeviceFp = tvDeviceFp;
    this.tvRequestLicense = tvRequestLicense;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Creates the view tree with no parent, so it is neither attached nor given parent-based layout
   * params.
   */
  @NonNull
  public static FragmentLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is hard-wired to false in this call so inflate returns the ScrollView root
    // instead of parent; the manual addView below attaches the root only when asked, and it needs
    // a non-null parent then.
    View root = inflater.inflate(R.layout.fragment_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLicenseBinding bind(@NonNull View rootView) {
    // Assigned before every lookup, so at the throw it identifies the view that was not found.
    int id;
    // Breaking out of this labeled block skips the constructor and falls through to the exception;
    // ids are tried in field order, so a layout missing both etEmail and spPlan is reported as
    // missing etEmail.
    missingId: {
      id = R.id.btnCheckUpdates;
      Button btnCheckUpdates = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdates == null) {
        break missingId;
      }

      id = R.id.btnPasteLicense;
      Button btnPasteLicense = ViewBindings.findChildViewById(rootView, id);
      if (btnPasteLicense == null) {
        break missingId;
      }

      id = R.id.btnScanQr;
      Button btnScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnScanQr == null) {
        break missingId;
      }

      id = R.id.btnSendEmail;
      Button btnSendEmail = ViewBindings.findChildViewById(rootView, id);
      if (btnSendEmail == null) {
        break missingId;
      }

      id = R.id.btnShowRequestQr;
      Button btnShowRequestQr = ViewBindings.findChildViewById(rootView, id);
      if (btnShowRequestQr == null) {
        break missingId;
      }

      id = R.id.etEmail;
      EditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etOrder;
      EditText etOrder = ViewBindings.findChildViewById(rootView, id);
      if (etOrder == null) {
        break missingId;
      }

      id = R.id.ivRequestQr;
      ImageView ivRequestQr = ViewBindings.findChildViewById(rootView, id);
      if (ivRequestQr == null) {
        break missingId;
      }

      id = R.id.spPlan;
      Spinner spPlan = ViewBindings.findChildViewById(rootView, id);
      if (spPlan == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvDaysLeft;
      TextView tvDaysLeft = ViewBindings.findChildViewById(rootView, id);
      if (tvDaysLeft == null) {
        break missingId;
      }

      id = R.id.tvDeviceFp;
      TextView tvDeviceFp = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceFp == null) {
        break missingId;
      }

      id = R.id.tvRequestLicense;
      TextView tvRequestLicense = ViewBindings.findChildViewById(rootView, id);
      if (tvRequestLicense == null) {
        break missingId;
      }

      // Only reached when all thirteen lookups returned views; the cast throws ClassCastException
      // if the layout root is not a ScrollView.
      return new FragmentLicenseBinding((ScrollView) rootView, btnCheckUpdates, btnPasteLicense,
          btnScanQr, btnSendEmail, btnShowRequestQr, etEmail, etOrder, ivRequestQr, spPlan,
          tvAppVersion, tvDaysLeft, tvDeviceFp, tvRequestLicense);
    }
    // Converts the numeric id left in id into its resource name so the message identifies the view
    // in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
