/*
 * Gives typed access to the photo-attribute dialog layout: a checkbox, a dropdown with its
 * text-input wrapper, a radio group with two radio buttons, and a hint text. inflate builds the
 * layout from resources and hands the root to bind. bind looks up all seven views before it calls
 * the private constructor. A caller therefore either gets a binding whose fields are all non-null
 * or gets a NullPointerException naming the first absent view. getRoot returns the LinearLayout
 * that bind received.
 */
package com.fenlerex.plugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;
import com.fenlerex.plugin.R;

public final class DialogPhotoAttrBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbPanorama;

  @NonNull
  public final MaterialAutoCompleteTextView ddMain;

  @NonNull
  public final RadioButton rbAux;

  @NonNull
  public final RadioButton rbMain;

  @NonNull
  public final RadioGroup rgRole;

  @NonNull
  public final TextInputLayout tilMain;

  @NonNull
  public final TextView tvHint;

  private DialogPhotoAttrBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbPanorama,
      @NonNull MaterialAutoCompleteTextView ddMain, @NonNull RadioButton rbAux,
      @NonNull RadioButton rbMain, @NonNull RadioGroup rgRole, @NonNull TextInputLayout tilMain,
      @NonNull TextView tvHint) {
    this.rootView = rootView;
    this.cbPanorama = cbPanorama;
    this.ddMain = ddMain;
    this.rbAux = rbAux;
    this.rbMain = rbMain;
    this.rgRole = rgRole;
    this.tilMain = tilMain;
    this.tvHint = tvHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhotoAttrBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhotoAttrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while keeping attachToRoot false lets the inflater size the root for that
    // container without adding it. addView below performs the attach only when asked.
    View root = inflater.inflate(R.layout.dialog_photo_attr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhotoAttrBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each view is looked up separately by its own id, in the order cb_panorama, dd_main, rb_aux,
    // rb_main, rg_role, til_main, tv_hint. If rb_aux and tv_hint are both absent, the exception
    // names only rb_aux, because the block is left at the first failure.
    missingId: {
      id = R.id.cb_panorama;
      CheckBox cbPanorama = ViewBindings.findChildViewById(rootView, id);
      if (cbPanorama == null) {
        break missingId;
      }

      id = R.id.dd_main;
      MaterialAutoCompleteTextView ddMain = ViewBindings.findChildViewById(rootView, id);
      if (ddMain == null) {
        break missingId;
      }

      id = R.id.rb_aux;
      RadioButton rbAux = ViewBindings.findChildViewById(rootView, id);
      if (rbAux == null) {
        break missingId;
      }

      id = R.id.rb_main;
      RadioButton rbMain = ViewBindings.findChildViewById(rootView, id);
      if (rbMain == null) {
        break missingId;
      }

      id = R.id.rg_role;
      RadioGroup rgRole = ViewBindings.findChildViewById(rootView, id);
      if (rgRole == null) {
        break missingId;
      }

      id = R.id.til_main;
      TextInputLayout tilMain = ViewBindings.findChildViewById(rootView, id);
      if (tilMain == null) {
        break missingId;
      }

      id = R.id.tv_hint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      // This is reached only after all seven lookups succeed. The cast requires this layout's root
      // to be a LinearLayout.
      return new DialogPhotoAttrBinding((LinearLayout) rootView, cbPanorama, ddMain, rbAux, rbMain,
          rgRole, tilMain, tvHint);
    }
    // id still holds the value from the lookup that failed, and that value names the missing view
    // in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
