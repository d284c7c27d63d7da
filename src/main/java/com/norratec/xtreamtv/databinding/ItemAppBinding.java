/*
 * Holds typed references to the views of the item_app layout: a ConstraintLayout root containing a
 * text view and a shaped image. Callers either inflate the layout through inflate, which always
 * ends in bind, or call bind on a view already inflated. bind checks that each required child
 * exists before building the holder.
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

public final class ItemAppBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    public final AppCompatTextView appName;

    public final ShapeableImageView image;

    private ItemAppBinding(ConstraintLayout rootView, AppCompatTextView appName,
            ShapeableImageView image) {
        this.rootView = rootView;
        this.appName = appName;
        this.image = image;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ItemAppBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemAppBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates with attachToParent false so the parent only supplies layout parameters;
        // attaching is done by addView below, which needs a non-null parent when attachToParent is
        // true.
        View root = inflater.inflate(R.layout.item_app, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemAppBinding bind(View rootView) {
        int id;
        // The labeled block lets any failed lookup jump straight to the error path, with id still
        // holding the missing resource; lookups run in order, so only the first absent view is
        // reported.
        missingId: {
            id = R.id.app_name;
            AppCompatTextView appName = ViewBindings.findChildViewById(rootView, id);
            if (appName == null) {
                break missingId;
            }

            id = R.id.image;
            ShapeableImageView image = ViewBindings.findChildViewById(rootView, id);
            if (image == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a ConstraintLayout.
            return new ItemAppBinding((ConstraintLayout) rootView, appName, image);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    }
