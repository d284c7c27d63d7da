/*
 * Wraps the view tree inflated from the activity_main layout and exposes each required child as a
 * typed public field. Callers either inflate a fresh tree through one of the inflate overloads or
 * hand an existing tree to bind. Both paths end in bind, which looks up every child by resource ID
 * and only then calls the private constructor. Because construction happens only after every
 * lookup has returned non-null, a binding never holds a null field. A tree lacking any required
 * child fails with an exception naming that child's resource.
 */
package com.norratec.xtreamtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.norratec.xtreamtv.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot; after construction
 * the instance only holds view references and performs no further inflation or lookups.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the bound tree; bind casts the supplied view to ConstraintLayout, so it must be the
   * layout's outermost view and not a parent or a sibling.
   */
  private final ConstraintLayout rootView;

  public final AppCompatButton appsButton;

  public final LinearLayout appsSection;

  public final RecyclerView appsVerticalRv;

  public final ImageView bgCarousel;

  public final AppCompatTextView branding;

  public final TextView carouselDesc;

  public final ImageView carouselImage;

  public final TextView carouselRemaining;

  public final TextView carouselTime;

  public final TextView carouselTimeSeparator;

  public final TextView carouselTitle;

  public final AppCompatTextView enableAccessibilityDesc;

  public final AppCompatButton homeButton;

  /**
   * Typed as the leanback VerticalGridView, so bind expects the view under home_channels_rv to be
   * that class or a subclass; any other type fails with ClassCastException at the typed assignment
   * in bind.
   */
  public final VerticalGridView homeChannelsRv;

  public final Guideline horizontalGuideline48;

  public final Guideline horizontalGuideline80;

  public final AppCompatButton liveButton;

  public final LinearLayout liveSection;

  public final TextClock mainClock;

  /**
   * A ComposeView lets Jetpack Compose content sit inside this view-based tree; the binding only
   * exposes it and sets no content on it.
   */
  public final ComposeView manageChannelsOverlay;

  public final TextView notificationsBadge;

  public final FrameLayout notificationsContainer;

  public final ImageView notificationsIcon;

  public final ConstraintLayout programCarousel;

  /**
   * Declared as plain View, so any view class under screen_dim satisfies the lookup in bind.
   */
  public final View screenDim;

  public final AppCompatButton setAsDefault;

  public final AppCompatImageButton settings;

  public final Guideline verticalGuideline20;

  public final Guideline verticalGuideline45;

  /**
   * Private, so bind is the only route to an instance; bind passes every argument only after its
   * null check, and the argument order in bind's return statement must match this parameter order.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton appsButton, @NonNull LinearLayout appsSection,
      @NonNull RecyclerView appsVerticalRv, @NonNull ImageView bgCarousel,
      @NonNull AppCompatTextView branding, @NonNull TextView carouselDesc,
      @NonNull ImageView carouselImage, @NonNull TextView carouselRemaining,
      @NonNull TextView carouselTime, @NonNull TextView carouselTimeSeparator,
      @NonNull TextView carouselTitle, @NonNull AppCompatTextView enableAccessibilityDesc,
      @NonNull AppCompatButton homeButton, @NonNull VerticalGridView homeChannelsRv,
      @NonNull Guideline horizontalGuideline48, @NonNull Guideline horizontalGuideline80,
      @NonNull AppCompatButton liveButton, @NonNull LinearLayout liveSection,
      @NonNull TextClock mainClock, @NonNull ComposeView manageChannelsOverlay,
      @NonNull TextView notificationsBadge, @NonNull FrameLayout notificationsContainer,
      @NonNull ImageView notificationsIcon, @NonNull ConstraintLayout programCarousel,
      @NonNull View screenDim, @NonNull AppCompatButton setAsDefault,
      @NonNull AppCompatImageButton settings, @NonNull Guideline verticalGuideline20,
      @NonNull Guideline verticalGuideline45) {
    this.rootView = rootView;
    this.appsButton = appsButton;
    this.appsSection = appsSection;
    this.appsVerticalRv = appsVerticalRv;
    this.bgCarousel = bgCarousel;
    this.branding = branding;
    this.carouselDesc = carouselDesc;
    this.carouselImage = carouselImage;
    this.carouselRemaining = carouselRemaining;
    this.carouselTime = carouselTime;
    this.carouselTimeSeparator = carouselTimeSeparator;
    this.carouselTitle = carouselTitle;
    this.enableAccessibilityDesc = enableAccessibilityDesc;
    this.homeButton = homeButton;
    this.homeChannelsRv = homeChannelsRv;
    this.horizontalGuideline48 = horizontalGuideline48;
    this.horizontalGuideline80 = horizontalGuideline80;
    this.liveButton = liveButton;
    this.liveSection = liveSection;
    this.mainClock = mainClock;
    this.manageChannelsOverlay = manageChannelsOverlay;
    this.notificationsBadge = notificationsBadge;
    this.notificationsContainer = notificationsContainer;
    this.notificationsIcon = notificationsIcon;
    this.programCarousel = programCarousel;
    this.screenDim = screenDim;
    this.setAsDefault = setAsDefault;
    this.settings = settings;
    this.verticalGuideline20 = verticalGuideline20;
    this.verticalGuideline45 = verticalGuideline45;
  }

  /**
   * After inflate, this is the layout's own root, not the parent it may have been added to.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout params from a container and is returned detached.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, since addView is called on it directly.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes LayoutInflater return the layout's own root instead
    // of the parent, while a non-null parent still supplies matching layout params; bind needs
    // that own root, so attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before bind, so if a required child is missing, the root has already been
    // added to parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Accepts any view whose root is a ConstraintLayout and whose subtree holds all required IDs, so
   * an already inflated tree can be bound without inflating again.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // A successful pass returns from inside this labeled block, so control only reaches the code
    // after it through a break, and id then still holds the ID whose lookup returned null.
    missingId: {
      // Lookups run in field order, so when several children are missing, the one reported is the
      // earliest in this sequence; for example, a missing apps_button is named even if settings is
      // also absent.
      id = R.id.apps_button;
      AppCompatButton appsButton = ViewBindings.findChildViewById(rootView, id);
      if (appsButton == null) {
        break missingId;
      }

      id = R.id.apps_section;
      LinearLayout appsSection = ViewBindings.findChildViewById(rootView, id);
      if (appsSection == null) {
        break missingId;
      }

      id = R.id.apps_vertical_rv;
      RecyclerView appsVerticalRv = ViewBindings.findChildViewById(rootView, id);
      if (appsVerticalRv == null) {
        break missingId;
      }

      id = R.id.bg_carousel;
      ImageView bgCarousel = ViewBindings.findChildViewById(rootView, id);
      if (bgCarousel == null) {
        break missingId;
      }

      id = R.id.branding;
      AppCompatTextView branding = ViewBindings.findChildViewById(rootView, id);
      if (branding == null) {
        break missingId;
      }

      id = R.id.carousel_desc;
      TextView carouselDesc = ViewBindings.findChildViewById(rootView, id);
      if (carouselDesc == null) {
        break missingId;
      }

      id = R.id.carousel_image;
      ImageView carouselImage = ViewBindings.findChildViewById(rootView, id);
      if (carouselImage == null) {
        break missingId;
      }

      id = R.id.carousel_remaining;
      TextView carouselRemaining = ViewBindings.findChildViewById(rootView, id);
      if (carouselRemaining == null) {
        break missingId;
      }

      id = R.id.carousel_time;
      TextView carouselTime = ViewBindings.findChildViewById(rootView, id);
      if (carouselTime == null) {
        break missingId;
      }

      id = R.id.carousel_time_separator;
      TextView carouselTimeSeparator = ViewBindings.findChildViewById(rootView, id);
      if (carouselTimeSeparator == null) {
        break missingId;
      }

      id = R.id.carousel_title;
      TextView carouselTitle = ViewBindings.findChildViewById(rootView, id);
      if (carouselTitle == null) {
        break missingId;
      }

      id = R.id.enable_accessibility_desc;
      AppCompatTextView enableAccessibilityDesc = ViewBindings.findChildViewById(rootView, id);
      if (enableAccessibilityDesc == null) {
        break missingId;
      }

      id = R.id.home_button;
      AppCompatButton homeButton = ViewBindings.findChildViewById(rootView, id);
      if (homeButton == null) {
        break missingId;
      }

      id = R.id.home_channels_rv;
      VerticalGridView homeChannelsRv = ViewBindings.findChildViewById(rootView, id);
      if (homeChannelsRv == null) {
        break missingId;
      }

      id = R.id.horizontal_guideline_48;
      Guideline horizontalGuideline48 = ViewBindings.findChildViewById(rootView, id);
      if (horizontalGuideline48 == null) {
        break missingId;
      }

      id = R.id.horizontal_guideline_80;
      Guideline horizontalGuideline80 = ViewBindings.findChildViewById(rootView, id);
      if (horizontalGuideline80 == null) {
        break missingId;
      }

      id = R.id.live_button;
      AppCompatButton liveButton = ViewBindings.findChildViewById(rootView, id);
      if (liveButton == null) {
        break missingId;
      }

      id = R.id.live_section;
      LinearLayout liveSection = ViewBindings.findChildViewById(rootView, id);
      if (liveSection == null) {
        break missingId;
      }

      id = R.id.main_clock;
      TextClock mainClock = ViewBindings.findChildViewById(rootView, id);
      if (mainClock == null) {
        break missingId;
      }

      id = R.id.manage_channels_overlay;
      ComposeView manageChannelsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (manageChannelsOverlay == null) {
        break missingId;
      }

      id = R.id.notifications_badge;
      TextView notificationsBadge = ViewBindings.findChildViewById(rootView, id);
      if (notificationsBadge == null) {
        break missingId;
      }

      id = R.id.notifications_container;
      FrameLayout notificationsContainer = ViewBindings.findChildViewById(rootView, id);
      if (notificationsContainer == null) {
        break missingId;
      }

      id = R.id.notifications_icon;
      ImageView notificationsIcon = ViewBindings.findChildViewById(rootView, id);
      if (notificationsIcon == null) {
        break missingId;
      }

      id = R.id.program_carousel;
      ConstraintLayout programCarousel = ViewBindings.findChildViewById(rootView, id);
      if (programCarousel == null) {
        break missingId;
      }

      id = R.id.screen_dim;
      View screenDim = ViewBindings.findChildViewById(rootView, id);
      if (screenDim == null) {
        break missingId;
      }

      id = R.id.set_as_default;
      AppCompatButton setAsDefault = ViewBindings.findChildViewById(rootView, id);
      if (setAsDefault == null) {
        break missingId;
      }

      id = R.id.settings;
      AppCompatImageButton settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      id = R.id.vertical_guideline_20;
      Guideline verticalGuideline20 = ViewBindings.findChildViewById(rootView, id);
      if (verticalGuideline20 == null) {
        break missingId;
      }

      // Last of the lookups; once it succeeds, every local is non-null and the constructor call
      // below is reached.
      id = R.id.vertical_guideline_45;
      Guideline verticalGuideline45 = ViewBindings.findChildViewById(rootView, id);
      if (verticalGuideline45 == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ConstraintLayout, even when every
      // child lookup succeeded.
      return new ActivityMainBinding((ConstraintLayout) rootView, appsButton, appsSection,
          appsVerticalRv, bgCarousel, branding, carouselDesc, carouselImage, carouselRemaining,
          carouselTime, carouselTimeSeparator, carouselTitle, enableAccessibilityDesc, homeButton,
          homeChannelsRv, horizontalGuideline48, horizontalGuideline80, liveButton, liveSection,
          mainClock, manageChannelsOverlay, notificationsBadge, notificationsContainer,
          notificationsIcon, programCarousel, screenDim, setAsDefault, settings, verticalGuideline20,
          verticalGuideline45);
    }
    // getResourceName turns the numeric ID into its package:type/entry form, so a missing
    // home_button is reported by a name ending in id/home_button rather than by a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers that want to handle a malformed layout must catch NullPointerException; nothing is
    // returned in that case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
