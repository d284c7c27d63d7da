/*
 * Binds the recent-channel menu layout, exposing its open and remove entries as nested
 * ItemContextMenuBinding objects. Both inflate overloads end in bind, which finds each entry's
 * root by ID and wraps it. bind constructs this object only after both entries are found and
 * otherwise throws with the missing entry's resource name.
 */
package com.norratec.xtreamtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norratec.xtreamtv.R;

public final class DialogRecentChannelMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ItemContextMenuBinding actionOpen;

  @NonNull
  public final ItemContextMenuBinding actionRemove;

  private DialogRecentChannelMenuBinding(@NonNull LinearLayout rootView,
      @NonNull ItemContextMenuBinding actionOpen, @NonNull ItemContextMenuBinding actionRemove) {
    this.rootView = rootView;
    this.actionOpen = actionOpen;
    this.actionRemove = actionRemove;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRecentChannelMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRecentChannelMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching, when asked for, happens afterwards,
    // so parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_recent_channel_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRecentChannelMenuBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // action_open is checked first, so if both entries are missing, the error names action_open.
      id = R.id.action_open;
      View actionOpen = ViewBindings.findChildViewById(rootView, id);
      if (actionOpen == null) {
        break missingId;
      }
      ItemContextMenuBinding binding_actionOpen = ItemContextMenuBinding.bind(actionOpen);

      id = R.id.action_remove;
      View actionRemove = ViewBindings.findChildViewById(rootView, id);
      if (actionRemove == null) {
        break missingId;
      }
      // The entry's children are bound through its nested binding at this point, after the
      // action_open binding already exists.
      ItemContextMenuBinding binding_actionRemove = ItemContextMenuBinding.bind(actionRemove);

      return new DialogRecentChannelMenuBinding((LinearLayout) rootView, binding_actionOpen,
          binding_actionRemove);
    }
    // id still holds the ID of the failed lookup when control leaves the labeled block through a
    // break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
