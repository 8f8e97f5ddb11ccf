/*
 * Posts or cancels a single notification under a fixed id. showNotification turns the event list
 * into one inbox-style entry that opens the dashboard when tapped. update only cancels it. Because
 * the id is always the same, each new post replaces the one shown.
 */
package com.obrarix.gr.connect.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.obrarix.gr.connect.DashboardActivity;
import com.obrarix.gr.connect.R;
import com.obrarix.gr.grlib.database.GRDataEvent;

import java.util.ArrayList;

/**
 * One notification listing the latest events, posted only while "pref_notifications_needed" is
 * true, which the dashboard clears while it is in front.
 */
public final class EventNotifier {
	/**
	 * One fixed id, so a repeat post replaces the shown notification and cancel removes exactly
	 * that one.
	 */
	private static final int NOTIFICATION_ID = 1;

	public static void showNotification(Context context, ArrayList<GRDataEvent> events) {
		// Nothing is posted for a null or empty list, or while the preference is false; the
		// preference counts as true if it was never written.
		if (events == null || events.isEmpty() || !PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getBoolean("pref_notifications_needed", true)) {
			return;
		}
		Notification.InboxStyle style = new Notification.InboxStyle();
		for (GRDataEvent event : events) {
			style.addLine(event.formatBrief(context, 1));
		}
		// Each event adds one line to the expanded view; the collapsed text repeats only the first
		// event's line.
		Intent intent = new Intent(context, DashboardActivity.class);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.notification_title))
				.setContentText(events.get(0).formatBrief(context, 1))
				.setStyle(style)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.build();
		manager(context).notify(NOTIFICATION_ID, notification);
	}

	/**
	 * This only removes the notification and posts nothing new.
	 */
	public static void update(Context context) {
		manager(context).cancel(NOTIFICATION_ID);
	}

	private static NotificationManager manager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
