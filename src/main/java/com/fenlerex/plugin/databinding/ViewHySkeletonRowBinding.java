/*
 * Wraps the view_hy_skeleton_row layout, whose LinearLayout root has no child views that get
 * looked up; the binding holds only that root.
 */
package com.fenlerex.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.fenlerex.plugin.R;

public final class ViewHySkeletonRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ViewHySkeletonRowBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHySkeletonRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHySkeletonRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is returned as inflated. Attaching happens separately and needs a non-null parent
    // when requested.
    View root = inflater.inflate(R.layout.view_hy_skeleton_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHySkeletonRowBinding bind(@NonNull View rootView) {
    // With no children to search, this explicit check is the only guard against a null root before
    // the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ViewHySkeletonRowBinding((LinearLayout) rootView);
  }
}
