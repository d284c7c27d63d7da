/*
 * Binds the item_recent_channel layout: a ConstraintLayout root carrying a channel logo image and
 * a channel name text view. inflate creates the view unattached, optionally adds it to the parent,
 * and hands it to bind. bind looks up the two children in order, stopping at the first absent one,
 * and exposes the root a second time as mainContainer.
 */
package com.norratec.xtreamtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;
import com.norratec.xtreamtv.R;

public final class ItemRecentChannelBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final ShapeableImageView channelLogo;

    public final AppCompatTextView channelName;

    /**
     * Same object as the value returned by getRoot.
     */
    public final ConstraintLayout mainContainer;

    private ItemRecentChannelBinding(ConstraintLayout rootView, ShapeableImageView channelLogo,
            AppCompatTextView channelName, ConstraintLayout mainContainer) {
        this.rootView = rootView;
        this.channelLogo = channelLogo;
        this.channelName = channelName;
        this.mainContainer = mainContainer;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ItemRecentChannelBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemRecentChannelBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The parent is used only for layout parameters here; attaching happens below and needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.item_recent_channel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemRecentChannelBinding bind(View rootView) {
        int id;
        // A failed lookup breaks out with id naming that view; for example, with channel_logo
        // missing, channel_name is never looked up and the message names channel_logo.
        missingId: {
            id = R.id.channel_logo;
            ShapeableImageView channelLogo = ViewBindings.findChildViewById(rootView, id);
            if (channelLogo == null) {
                break missingId;
            }

            id = R.id.channel_name;
            AppCompatTextView channelName = ViewBindings.findChildViewById(rootView, id);
            if (channelName == null) {
                break missingId;
            }

            // The root itself serves as the main container, so no lookup can fail for it; the cast
            // throws ClassCastException if the root is not a ConstraintLayout.
            ConstraintLayout mainContainer = (ConstraintLayout) rootView;

            return new ItemRecentChannelBinding((ConstraintLayout) rootView, channelLogo,
                    channelName, mainContainer);
        }
        // Resolves the numeric id to its resource name so the exception says which view is
        // missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    }
