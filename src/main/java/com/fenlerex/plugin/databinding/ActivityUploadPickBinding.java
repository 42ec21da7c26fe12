/*
 * Gives typed access to the activity_upload_pick layout (root LinearLayout): the back button, the
 * title, the submit button and the three included photo slots, each wrapped in its own
 * ViewUploadSlotBinding. bind throws on the first missing id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.fenlerex.plugin.R;

/**
 * Created only by bind, so every field, including the three nested slot bindings, is non-null once
 * returned.
 */
public final class ActivityUploadPickBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final MaterialButton btnSubmit;

  /**
   * Holds the nested binding for the include, not a View; the slot's root and children are reached
   * through this binding.
   */
  @NonNull
  public final ViewUploadSlotBinding slotFar;

  @NonNull
  public final ViewUploadSlotBinding slotMedium;

  @NonNull
  public final ViewUploadSlotBinding slotNear;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this. The slot parameters come far, medium, near (alphabetical), unlike the
   * near, medium, far order in which UploadPickActivity lists them.
   */
  private ActivityUploadPickBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull MaterialButton btnSubmit, @NonNull ViewUploadSlotBinding slotFar,
      @NonNull ViewUploadSlotBinding slotMedium, @NonNull ViewUploadSlotBinding slotNear,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSubmit = btnSubmit;
    this.slotFar = slotFar;
    this.slotMedium = slotMedium;
    this.slotNear = slotNear;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the root passed to bind, typed as LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUploadPickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * bind always receives the layout root because attaching is done separately through addView; a
   * null parent with attachToParent true throws there.
   */
  @NonNull
  public static ActivityUploadPickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_upload_pick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks btn_back, btn_submit, slot_far, slot_medium, slot_near and tv_title in that order. A
   * failure anywhere, including inside a nested slot bind, stops the later lookups.
   */
  @NonNull
  public static ActivityUploadPickBinding bind(@NonNull View rootView) {
    // The first null lookup leaves the block with id naming the missing view.
    int id;
    missingId: {
      id = R.id.btn_back;
      // The lookup's result type follows the local's declared type, so a view with this id but of
      // another class throws ClassCastException.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      // The slots are fetched as plain View by their include ids; their children are resolved by
      // ViewUploadSlotBinding.bind.
      id = R.id.slot_far;
      View slotFar = ViewBindings.findChildViewById(rootView, id);
      if (slotFar == null) {
        break missingId;
      }
      // The nested bind throws its own missing-view exception if one of the slot's children is
      // absent, so the message then names that child's id rather than slot_far.
      ViewUploadSlotBinding binding_slotFar = ViewUploadSlotBinding.bind(slotFar);

      id = R.id.slot_medium;
      View slotMedium = ViewBindings.findChildViewById(rootView, id);
      if (slotMedium == null) {
        break missingId;
      }
      ViewUploadSlotBinding binding_slotMedium = ViewUploadSlotBinding.bind(slotMedium);

      id = R.id.slot_near;
      View slotNear = ViewBindings.findChildViewById(rootView, id);
      if (slotNear == null) {
        break missingId;
      }
      ViewUploadSlotBinding binding_slotNear = ViewUploadSlotBinding.bind(slotNear);

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup and nested bind has succeeded.
      return new ActivityUploadPickBinding((LinearLayout) rootView, btnBack, btnSubmit,
          binding_slotFar, binding_slotMedium, binding_slotNear, tvTitle);
    }
    // id still holds the first id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
