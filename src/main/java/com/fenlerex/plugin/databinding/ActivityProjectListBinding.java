/*
 * Gives typed access to the activity_project_list layout (root LinearLayout): the header, the
 * search field, the project dropdown, the three status segments, the task grid inside its
 * swipe-refresh container, and the empty, sync and upload-tasks views. bind throws on the first
 * missing id.
 */
package com.fenlerex.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenlerex.plugin.R;
import com.fenlerex.plugin.ui.view.HyHeaderView;

/**
 * Instances exist only through bind, reached directly or through inflate, so every public field
 * below is non-null once an object is handed out, and the references never change afterwards.
 */
public final class ActivityProjectListBinding implements ViewBinding {
  /**
   * Exposed through getRoot. bind casts the given view to LinearLayout only after all twelve ids
   * were found, so a root of another type fails with ClassCastException rather than with the
   * missing-view exception.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnUploadTasks;

  @NonNull
  public final TextView ddProject;

  @NonNull
  public final LinearLayout ddProjectBox;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final HyHeaderView header;

  @NonNull
  public final RecyclerView rvTask;

  @NonNull
  public final TextView segActive;

  @NonNull
  public final TextView segAll;

  @NonNull
  public final TextView segPending;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvSync;

  /**
   * Only bind calls this, after every lookup has succeeded. The parameters come in the same
   * alphabetical order as the lookups in bind.
   */
  private ActivityProjectListBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnUploadTasks, @NonNull TextView ddProject,
      @NonNull LinearLayout ddProjectBox, @NonNull EditText etSearch, @NonNull HyHeaderView header,
      @NonNull RecyclerView rvTask, @NonNull TextView segActive, @NonNull TextView segAll,
      @NonNull TextView segPending, @NonNull SwipeRefreshLayout swipeRefreshLayout,
      @NonNull TextView tvEmpty, @NonNull TextView tvSync) {
    this.rootView = rootView;
    this.btnUploadTasks = btnUploadTasks;
    this.ddProject = ddProject;
    this.ddProjectBox = ddProjectBox;
    this.etSearch = etSearch;
    this.header = header;
    this.rvTask = rvTask;
    this.segActive = segActive;
    this.segAll = segAll;
    this.segPending = segPending;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.tvEmpty = tvEmpty;
    this.tvSync = tvSync;
  }

  /**
   * Returns the bound root itself, already typed, so a caller can pass it to setContentView
   * without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root's layout params are not resolved against any container;
   * the caller places the root itself, for example with setContentView.
   */
  @NonNull
  public static ActivityProjectListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent only resolves the root's layout params, and attaching is done separately with addView
   * so bind always gets the layout root. Passing true for attachToParent with a null parent throws
   * NullPointerException at addView.
   */
  @NonNull
  public static ActivityProjectListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_project_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves twelve ids in alphabetical order and works on any already inflated tree holding them.
   * For example, if tv_empty is absent while every earlier id exists, id still holds R.id.tv_empty
   * when the block is left, and the message names that resource.
   */
  @NonNull
  public static ActivityProjectListBinding bind(@NonNull View rootView) {
    // The first null lookup leaves the block with id naming the missing view.
    int id;
    missingId: {
      id = R.id.btn_upload_tasks;
      // The generic return type is inferred from the local's declared type, so a view with this id
      // but of another class fails with ClassCastException instead of being reported as missing.
      MaterialButton btnUploadTasks = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadTasks == null) {
        break missingId;
      }

      id = R.id.dd_project;
      TextView ddProject = ViewBindings.findChildViewById(rootView, id);
      if (ddProject == null) {
        break missingId;
      }

      id = R.id.dd_project_box;
      LinearLayout ddProjectBox = ViewBindings.findChildViewById(rootView, id);
      if (ddProjectBox == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.header;
      HyHeaderView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.rv_task;
      RecyclerView rvTask = ViewBindings.findChildViewById(rootView, id);
      if (rvTask == null) {
        break missingId;
      }

      id = R.id.seg_active;
      TextView segActive = ViewBindings.findChildViewById(rootView, id);
      if (segActive == null) {
        break missingId;
      }

      id = R.id.seg_all;
      TextView segAll = ViewBindings.findChildViewById(rootView, id);
      if (segAll == null) {
        break missingId;
      }

      id = R.id.seg_pending;
      TextView segPending = ViewBindings.findChildViewById(rootView, id);
      if (segPending == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_layout;
      SwipeRefreshLayout swipeRefreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayout == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_sync;
      TextView tvSync = ViewBindings.findChildViewById(rootView, id);
      if (tvSync == null) {
        break missingId;
      }

      // Reached only when all twelve lookups returned non-null.
      return new ActivityProjectListBinding((LinearLayout) rootView, btnUploadTasks, ddProject,
          ddProjectBox, etSearch, header, rvTask, segActive, segAll, segPending, swipeRefreshLayout,
          tvEmpty, tvSync);
    }
    // The lookup gives the full package:type/entry name of the failed id.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException; callers catching other exception types will
    // not see it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
