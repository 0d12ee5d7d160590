/*
 * Holds typed references to the 27 child views of the activity_logs layout, whose root must be a
 * NestedScrollView, so callers can use fields instead of repeated id lookups. There are two ways
 * to get an instance: inflate builds the view tree and hands it to bind, or bind can be called
 * directly on a tree that already exists. bind checks each required id in a fixed order. It either
 * returns a binding with every field filled, or throws an exception that names the first id it
 * could not find. The constructor is private and only bind calls it, so a binding that exists
 * never holds a null field.
 */
package com.example.uwisviewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.uwisviewer.R;

/**
 * Each field is final and set once in the constructor, so the references stay fixed for the life
 * of the binding. The views they point to are live widgets, and their state can still change.
 */
public final class ActivityLogsBinding implements ViewBinding {
  /**
   * getRoot returns this view. bind casts the view it receives to NestedScrollView, so a layout
   * with any other root type fails with ClassCastException.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Button btnClear;

  @NonNull
  public final Button btnClearSession;

  @NonNull
  public final Button btnDeleteUserMarks;

  /**
   * This is the only ImageButton among the buttons. bind assigns the lookup to an ImageButton
   * local, so a plain Button under this id fails the cast instead of being bound.
   */
  @NonNull
  public final ImageButton btnDeviceLogMenu;

  @NonNull
  public final Button btnExport;

  @NonNull
  public final Button btnExportLogs;

  @NonNull
  public final Button btnExportUserMarks;

  @NonNull
  public final Button btnImport;

  @NonNull
  public final Button btnImportUserMarks;

  @NonNull
  public final Button btnNewSession;

  @NonNull
  public final Button btnPurgeAutosave;

  @NonNull
  public final Button btnStartLogRead;

  @NonNull
  public final Button btnStopLogRead;

  @NonNull
  public final Button btnWifiPanel;

  @NonNull
  public final CheckBox chkAutosave;

  /**
   * The RecyclerView type is written fully qualified rather than imported; it is the same class
   * either way.
   */
  @NonNull
  public final androidx.recyclerview.widget.RecyclerView recyclerDivers;

  @NonNull
  public final LinearLayout sectionActions;

  @NonNull
  public final LinearLayout sectionAutosave;

  @NonNull
  public final LinearLayout sectionDeviceLogs;

  @NonNull
  public final LinearLayout sectionMarkers;

  @NonNull
  public final LinearLayout sectionSessions;

  @NonNull
  public final Spinner spnSession;

  @NonNull
  public final TextView tvLogStatus;

  @NonNull
  public final TextView txtAutosaveWarning;

  @NonNull
  public final TextView txtEmpty;

  @NonNull
  public final TextView txtWifiSignal;

  @NonNull
  public final TextView txtWifiSsid;

  /**
   * Arguments are positional and must follow the field order. Many share a type, such as the
   * thirteen Buttons, so swapping two of them still compiles but wires each field to the wrong
   * view.
   */
  private ActivityLogsBinding(@NonNull NestedScrollView rootView, @NonNull Button btnClear,
      @NonNull Button btnClearSession, @NonNull Button btnDeleteUserMarks,
      @NonNull ImageButton btnDeviceLogMenu, @NonNull Button btnExport,
      @NonNull Button btnExportLogs, @NonNull Button btnExportUserMarks, @NonNull Button btnImport,
      @NonNull Button btnImportUserMarks, @NonNull Button btnNewSession,
      @NonNull Button btnPurgeAutosave, @NonNull Button btnStartLogRead,
      @NonNull Button btnStopLogRead, @NonNull Button btnWifiPanel, @NonNull CheckBox chkAutosave,
      @NonNull androidx.recyclerview.widget.RecyclerView recyclerDivers,
      @NonNull LinearLayout sectionActions, @NonNull LinearLayout sectionAutosave,
      @NonNull LinearLayout sectionDeviceLogs, @NonNull LinearLayout sectionMarkers,
      @NonNull LinearLayout sectionSessions, @NonNull Spinner spnSession,
      @NonNull TextView tvLogStatus, @NonNull TextView txtAutosaveWarning,
      @NonNull TextView txtEmpty, @NonNull TextView txtWifiSignal, @NonNull TextView txtWifiSsid) {
    this.rootView = rootView;
    this.btnClear = btnClear;
    this.btnClearSession = btnClearSession;
    this.btnDeleteUserMarks = btnDeleteUserMarks;
    this.btnDeviceLogMenu = btnDeviceLogMenu;
    this.btnExport = btnExport;
    this.btnExportLogs = btnExportLogs;
    this.btnExportUserMarks = btnExportUserMarks;
    this.btnImport = btnImport;
    this.btnImportUserMarks = btnImportUserMarks;
    this.btnNewSession = btnNewSession;
    this.btnPurgeAutosave = btnPurgeAutosave;
    this.btnStartLogRead = btnStartLogRead;
    this.btnStopLogRead = btnStopLogRead;
    this.btnWifiPanel = btnWifiPanel;
    this.chkAutosave = chkAutosave;
    this.recyclerDivers = recyclerDivers;
    this.sectionActions = sectionActions;
    this.sectionAutosave = sectionAutosave;
    this.sectionDeviceLogs = sectionDeviceLogs;
    this.sectionMarkers = sectionMarkers;
    this.sectionSessions = sectionSessions;
    this.spnSession = spnSession;
    this.tvLogStatus = tvLogStatus;
    this.txtAutosaveWarning = txtAutosaveWarning;
    this.txtEmpty = txtEmpty;
    this.txtWifiSignal = txtWifiSignal;
    this.txtWifiSsid = txtWifiSsid;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no parent to build layout params from, and the root stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always passed to the inflater as false. With true, the inflater returns
    // the parent rather than the layout root, and bind would then receive the wrong view.
    View root = inflater.inflate(R.layout.activity_logs, parent, false);
    if (attachToParent) {
      // The root is attached manually after inflation, so bind still receives the layout root
      // itself.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * This method also works on a tree inflated elsewhere, as long as it has the same ids. The
   * annotations are not enforced at run time: a null rootView fails in the first lookup rather
   * than with a clear message.
   */
  @NonNull
  public static ActivityLogsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // The order of these checks decides which id is reported when several views are missing.
      // Only the first missing one is reported, and the ids after it are never looked up. For
      // example, if both btnExport and txtEmpty are absent, id ends as R.id.btnExport.
      id = R.id.btnClear;
      // findChildViewById is generic, and assigning its result to a Button is the cast. A view of
      // another class under this id throws ClassCastException instead of breaking to the
      // missing-id path.
      Button btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btnClearSession;
      Button btnClearSession = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSession == null) {
        break missingId;
      }

      id = R.id.btnDeleteUserMarks;
      Button btnDeleteUserMarks = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteUserMarks == null) {
        break missingId;
      }

      id = R.id.btnDeviceLogMenu;
      ImageButton btnDeviceLogMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceLogMenu == null) {
        break missingId;
      }

      id = R.id.btnExport;
      Button btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btnExportLogs;
      Button btnExportLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnExportLogs == null) {
        break missingId;
      }

      id = R.id.btnExportUserMarks;
      Button btnExportUserMarks = ViewBindings.findChildViewById(rootView, id);
      if (btnExportUserMarks == null) {
        break missingId;
      }

      id = R.id.btnImport;
      Button btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btnImportUserMarks;
      Button btnImportUserMarks = ViewBindings.findChildViewById(rootView, id);
      if (btnImportUserMarks == null) {
        break missingId;
      }

      id = R.id.btnNewSession;
      Button btnNewSession = ViewBindings.findChildViewById(rootView, id);
      if (btnNewSession == null) {
        break missingId;
      }

      id = R.id.btnPurgeAutosave;
      Button btnPurgeAutosave = ViewBindings.findChildViewById(rootView, id);
      if (btnPurgeAutosave == null) {
        break missingId;
      }

      id = R.id.btnStartLogRead;
      Button btnStartLogRead = ViewBindings.findChildViewById(rootView, id);
      if (btnStartLogRead == null) {
        break missingId;
      }

      id = R.id.btnStopLogRead;
      Button btnStopLogRead = ViewBindings.findChildViewById(rootView, id);
      if (btnStopLogRead == null) {
        break missingId;
      }

      id = R.id.btnWifiPanel;
      Button btnWifiPanel = ViewBindings.findChildViewById(rootView, id);
      if (btnWifiPanel == null) {
        break missingId;
      }

      id = R.id.chkAutosave;
      CheckBox chkAutosave = ViewBindings.findChildViewById(rootView, id);
      if (chkAutosave == null) {
        break missingId;
      }

      id = R.id.recyclerDivers;
      // Same pattern as the other lookups, with the result typed as the androidx RecyclerView.
      androidx.recyclerview.widget.RecyclerView recyclerDivers = ViewBindings.findChildViewById(rootView, id);
      if (recyclerDivers == null) {
        break missingId;
      }

      id = R.id.sectionActions;
      LinearLayout sectionActions = ViewBindings.findChildViewById(rootView, id);
      if (sectionActions == null) {
        break missingId;
      }

      id = R.id.sectionAutosave;
      LinearLayout sectionAutosave = ViewBindings.findChildViewById(rootView, id);
      if (sectionAutosave == null) {
        break missingId;
      }

      id = R.id.sectionDeviceLogs;
      LinearLayout sectionDeviceLogs = ViewBindings.findChildViewById(rootView, id);
      if (sectionDeviceLogs == null) {
        break missingId;
      }

      id = R.id.sectionMarkers;
      LinearLayout sectionMarkers = ViewBindings.findChildViewById(rootView, id);
      if (sectionMarkers == null) {
        break missingId;
      }

      id = R.id.sectionSessions;
      LinearLayout sectionSessions = ViewBindings.findChildViewById(rootView, id);
      if (sectionSessions == null) {
        break missingId;
      }

      id = R.id.spnSession;
      Spinner spnSession = ViewBindings.findChildViewById(rootView, id);
      if (spnSession == null) {
        break missingId;
      }

      id = R.id.tvLogStatus;
      TextView tvLogStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLogStatus == null) {
        break missingId;
      }

      id = R.id.txtAutosaveWarning;
      TextView txtAutosaveWarning = ViewBindings.findChildViewById(rootView, id);
      if (txtAutosaveWarning == null) {
        break missingId;
      }

      id = R.id.txtEmpty;
      TextView txtEmpty = ViewBindings.findChildViewById(rootView, id);
      if (txtEmpty == null) {
        break missingId;
      }

      id = R.id.txtWifiSignal;
      TextView txtWifiSignal = ViewBindings.findChildViewById(rootView, id);
      if (txtWifiSignal == null) {
        break missingId;
      }

      id = R.id.txtWifiSsid;
      TextView txtWifiSsid = ViewBindings.findChildViewById(rootView, id);
      if (txtWifiSsid == null) {
        break missingId;
      }

      // This line is reached only when every lookup returned a view. The root cast happens here,
      // after all the child checks.
      return new ActivityLogsBinding((NestedScrollView) rootView, btnClear, btnClearSession,
          btnDeleteUserMarks, btnDeviceLogMenu, btnExport, btnExportLogs, btnExportUserMarks,
          btnImport, btnImportUserMarks, btnNewSession, btnPurgeAutosave, btnStartLogRead,
          btnStopLogRead, btnWifiPanel, chkAutosave, recyclerDivers, sectionActions,
          sectionAutosave, sectionDeviceLogs, sectionMarkers, sectionSessions, spnSession,
          tvLogStatus, txtAutosaveWarning, txtEmpty, txtWifiSignal, txtWifiSsid);
    }
    // id still holds the value assigned just before the failed check. getResourceName turns it
    // into a readable name of the form package:type/entry, so the message names the layout id
    // rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is signalled with NullPointerException, not an inflation error, so callers
    // that want to handle a mismatched layout must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
