/*
 * A Robolectric test that inflates each view-binding class with the app theme, so a layout that
 * fails to inflate or bind fails the test. A few assertions check values set in the layouts.
 */
package com.norratec.xtreamtv

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.recyclerview.widget.GridLayoutManager
import com.norratec.xtreamtv.databinding.ActivityMainBinding
import com.norratec.xtreamtv.databinding.DialogAppContextMenuBinding
import com.norratec.xtreamtv.databinding.DialogRecentChannelMenuBinding
import com.norratec.xtreamtv.databinding.ItemAppBinding
import com.norratec.xtreamtv.databinding.ItemContextMenuBinding
import com.norratec.xtreamtv.databinding.ItemHomeChannelRowBinding
import com.norratec.xtreamtv.databinding.ItemHomeFooterBinding
import com.norratec.xtreamtv.databinding.ItemRecentChannelBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutBindingTest {

    @Test
    fun everyBindingInflatesAndBindsItsLayoutWithTheAppTheme() {
        // Wrapping the application in the app theme lets theme attributes in the layouts resolve
        // during inflation.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_XtreamTV)
        val inflater = LayoutInflater.from(context)

        val main = ActivityMainBinding.inflate(inflater)
        // The main layout's vertical apps list must come with a GridLayoutManager of four spans.
        assertEquals(4, (main.appsVerticalRv.layoutManager as GridLayoutManager).spanCount)
        val menu = DialogAppContextMenuBinding.inflate(inflater)
        // The two menu actions must bind to distinct text views.
        assertNotSame(menu.actionOpen.actionText, menu.actionFavorite.actionText)
        DialogRecentChannelMenuBinding.inflate(inflater)
        ItemAppBinding.inflate(inflater)
        ItemContextMenuBinding.inflate(inflater)
        ItemHomeChannelRowBinding.inflate(inflater)
        ItemHomeFooterBinding.inflate(inflater)
        val recent = ItemRecentChannelBinding.inflate(inflater)
        // The recent-channel row must expose main_container as mainContainer.
        assertEquals(R.id.main_container, recent.mainContainer.id)
    }
}
