/*
 * Holds typed references to the item_home_channel_row layout: a LinearLayout root with a title
 * text view and a leanback HorizontalGridView for the row's channels. inflate creates the layout
 * unattached, optionally adds it to the parent, then passes it to bind, which resolves both
 * children in order and fails fast with the name of the first missing one.
 */
package com.norratec.xtreamtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norratec.xtreamtv.R;

public final class ItemHomeChannelRowBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final HorizontalGridView channelList;

    public final TextView channelTitle;

    private ItemHomeChannelRowBinding(LinearLayout rootView, HorizontalGridView channelList,
            TextView channelTitle) {
        this.rootView = rootView;
        this.channelList = channelList;
        this.channelTitle = channelTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemHomeChannelRowBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemHomeChannelRowBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The parent only supplies layout parameters here; attaching happens below and needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.item_home_channel_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemHomeChannelRowBinding bind(View rootView) {
        int id;
        // On a failed lookup, break skips the constructor and id names the missing view; for
        // example, if channel_list is present but channel_title is absent, the message names
        // channel_title.
        missingId: {
            id = R.id.channel_list;
            HorizontalGridView channelList = ViewBindings.findChildViewById(rootView, id);
            if (channelList == null) {
                break missingId;
            }

            id = R.id.channel_title;
            TextView channelTitle = ViewBindings.findChildViewById(rootView, id);
            if (channelTitle == null) {
                break missingId;
            }

            // The cast requires the root to be a LinearLayout.
            return new ItemHomeChannelRowBinding((LinearLayout) rootView, channelList,
                    channelTitle);
        }
        // getResourceName turns the numeric id into its package:type/name form for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    }
