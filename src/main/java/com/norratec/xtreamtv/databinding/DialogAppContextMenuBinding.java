/*
 * Binds the app context menu layout, whose three entries are included sub-layouts, each wrapped in
 * its own ItemContextMenuBinding. inflate creates the tree and defers to bind. bind finds each
 * entry's root by ID and binds it as a nested binding. This object is built only once all three
 * entries are found; otherwise bind throws an exception naming the first missing ID.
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

public final class DialogAppContextMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding rather than a raw view, giving callers typed access to this entry's own
   * children.
   */
  @NonNull
  public final ItemContextMenuBinding actionFavorite;

  @NonNull
  public final ItemContextMenuBinding actionMove;

  @NonNull
  public final ItemContextMenuBinding actionOpen;

  private DialogAppContextMenuBinding(@NonNull LinearLayout rootView,
      @NonNull ItemContextMenuBinding actionFavorite, @NonNull ItemContextMenuBinding actionMove,
      @NonNull ItemContextMenuBinding actionOpen) {
    this.rootView = rootView;
    this.actionFavorite = actionFavorite;
    this.actionMove = actionMove;
    this.actionOpen = actionOpen;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAppContextMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAppContextMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false so the returned view is the layout root; a true
    // attachToParent then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.dialog_app_context_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAppContextMenuBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.action_favorite;
      View actionFavorite = ViewBindings.findChildViewById(rootView, id);
      if (actionFavorite == null) {
        break missingId;
      }
      // The nested bind runs right after its entry is found and before the next lookup, so any
      // failure inside it surfaces before action_move is searched.
      ItemContextMenuBinding binding_actionFavorite = ItemContextMenuBinding.bind(actionFavorite);

      id = R.id.action_move;
      View actionMove = ViewBindings.findChildViewById(rootView, id);
      if (actionMove == null) {
        break missingId;
      }
      ItemContextMenuBinding binding_actionMove = ItemContextMenuBinding.bind(actionMove);

      id = R.id.action_open;
      View actionOpen = ViewBindings.findChildViewById(rootView, id);
      if (actionOpen == null) {
        break missingId;
      }
      ItemContextMenuBinding binding_actionOpen = ItemContextMenuBinding.bind(actionOpen);

      // The cast requires the layout's root to be a LinearLayout.
      return new DialogAppContextMenuBinding((LinearLayout) rootView, binding_actionFavorite,
          binding_actionMove, binding_actionOpen);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
