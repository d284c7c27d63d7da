/*
 * Wraps the item_context_menu layout, whose root is itself the only bound TextView, so bind needs
 * no child lookup: inflate hands the inflated view to bind, and bind wraps it.
 */
package com.norratec.xtreamtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.norratec.xtreamtv.R;

public final class ItemContextMenuBinding implements ViewBinding {
    private final TextView rootView;

    public final TextView actionText;

    private ItemContextMenuBinding(TextView rootView, TextView actionText) {
        this.rootView = rootView;
        this.actionText = actionText;
    }

    @Override
    public TextView getRoot() {
        return rootView;
    }

    public static ItemContextMenuBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemContextMenuBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_context_menu, parent, false);
        // Attached here because inflation passes false; parent must be non-null in this case.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemContextMenuBinding bind(View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // actionText and the root are the same view object; the cast throws ClassCastException if
        // the root is not a TextView.
        TextView actionText = (TextView) rootView;

        return new ItemContextMenuBinding((TextView) rootView, actionText);
    }

    }
