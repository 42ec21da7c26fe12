/*
 * Gives typed access to the activity_task layout (root LinearLayout): the header, the back button,
 * the title, the upload-tasks button, and the tab strip with the pager it drives. bind throws on
 * the first missing id.
 */
package com.fenlerex.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.fenlerex.plugin.R;
import com.fenlerex.plugin.ui.view.HyHeaderView;

/**
 * Built only by bind, so all six view fields are non-null and fixed for the object's lifetime.
 */
public final class ActivityTaskBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final MaterialButton btnUploadTasks;

  @NonNull
  public final HyHeaderView header;

  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final TextView tvTitle;

  /**
   * Called only from bind, with arguments in the alphabetical order of the lookups.
   */
  private ActivityTaskBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull MaterialButton btnUploadTasks, @NonNull HyHeaderView header,
      @NonNull ViewPager2 pager, @NonNull TabLayout tabs, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnUploadTasks = btnUploadTasks;
    this.header = header;
    this.pager = pager;
    this.tabs = tabs;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the LinearLayout that bind was given, cast once at construction.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTaskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching happens after inflation via addView, so bind receives the layout root rather than
   * the parent. attachToParent true with a null parent throws at addView.
   */
  @NonNull
  public static ActivityTaskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_task, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks btn_back, btn_upload_tasks, header, pager, tabs and tv_title in that order. If header
   * is absent, id holds R.id.header when the block is left, and the later ids are never checked.
   */
  @NonNull
  public static ActivityTaskBinding bind(@NonNull View rootView) {
    // The first null lookup leaves the block with id naming the missing view.
    int id;
    missingId: {
      id = R.id.btn_back;
      // The lookup's return type follows the local's declared type, so an id bound to a different
      // view class throws ClassCastException instead of the missing-view message.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_upload_tasks;
      MaterialButton btnUploadTasks = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadTasks == null) {
        break missingId;
      }

      id = R.id.header;
      HyHeaderView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      // The pager and the tab strip are looked up independently, and neither is linked to the
      // other here; whatever connects them has to do so after bind returns.
      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only when all six lookups succeeded; the root cast happens here.
      return new ActivityTaskBinding((LinearLayout) rootView, btnBack, btnUploadTasks, header,
          pager, tabs, tvTitle);
    }
    // The resource name of the first missing id goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
