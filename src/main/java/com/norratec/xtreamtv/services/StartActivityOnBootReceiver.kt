/*
 * Brings MainActivity up in a new task whenever this receiver gets a broadcast; it does not check
 * the intent's action.
 */
package com.norratec.xtreamtv.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norratec.xtreamtv.ui.MainActivity

class StartActivityOnBootReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val activityIntent = Intent(context, MainActivity::class.java).run {
            // A receiver's context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK
            // to start one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(activityIntent)
    }

}
