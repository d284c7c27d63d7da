/*
 * Binds the item_home_footer layout, a FrameLayout root holding one manage-channels button.
 * inflate creates the view without attaching, adds it to the parent only on request, and delegates
 * to bind, which looks up the button and throws if it is absent.
 */
package com.norratec.xtreamtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norratec.xtreamtv.R;

public final class ItemHomeFooterBinding implements ViewBinding {
    private final FrameLayout rootView;

    public final AppCompatButton btnManageChannels;

    private ItemHomeFooterBinding(FrameLayout rootView, AppCompatButton btnManageChannels) {
        this.rootView = rootView;
        this.btnManageChannels = btnManageChannels;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ItemHomeFooterBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemHomeFooterBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with false lets it supply layout parameters while attaching stays under
        // the attachToParent check below.
        View root = inflater.inflate(R.layout.item_home_footer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemHomeFooterBinding bind(View rootView) {
        int id;
        // With a single required view, the labeled block still gives one exit to the error path;
        // id is set before the lookup so the message can name it.
        missingId: {
            id = R.id.btn_manage_channels;
            AppCompatButton btnManageChannels = ViewBindings.findChildViewById(rootView, id);
            if (btnManageChannels == null) {
                break missingId;
            }

            // Requires a FrameLayout root, otherwise the cast throws ClassCastException.
            return new ItemHomeFooterBinding((FrameLayout) rootView, btnManageChannels);
        }
        // Reached only after a break; the NullPointerException carries the missing view's resource
        // name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    }
