package com.norratec.xtreamtv.services

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * Takes the remote's HOME key (xml/accessibilityservice asks for key events) and brings this
 * launcher to the front with a MAIN + HOME intent for this package (MainActivity's HOME filter), which
 * MainActivity.onNewIntent handles.
 */
class MyAccessibilityService : AccessibilityService() {

    override fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_HOME) return false
        // Both halves of the press are consumed; the launcher starts once, on release.
        if (event.action == KeyEvent.ACTION_UP) {
            startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setPackage(packageName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        return true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}
}
