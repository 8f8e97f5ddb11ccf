/*
 * Listens for the radar library's spoken-word and visible-blip broadcasts and passes the event
 * list in the grDataEventsLatest5 extra to EventNotifier to post a notification; other actions are
 * ignored.
 */
package com.obrarix.gr.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obrarix.gr.connect.util.EventNotifier;

public class EngineReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.obrarix.gr.grlib.WORD_SPOKEN".equals(intent.getAction()) || "com.obrarix.gr.grlib.BLIP_VISIBLE".equals(intent.getAction())) {
            EventNotifier.showNotification(context, intent.getParcelableArrayListExtra("grDataEventsLatest5"));
        }
    }
}
