/*
 * Turns two-finger touches into zoom steps for a ZoomListener, based on how far the line between
 * the fingers turns, not on the distance between them. The only state kept between onTouchEvent
 * calls is a copy of the previous two-pointer event. Static helpers build a share chooser for a
 * session or an event, attaching its stored files and also copying the text to the clipboard, and
 * read fields from pipe-separated strings.
 */
package com.obrarix.gr.grlib.database;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.obrarix.gr.connect.util.ZoomListener;
import com.obrarix.gr.grlib.R;
import com.obrarix.gr.grlib.RadarManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PinchZoomHandler {
	/**
	 * Copy made by MotionEvent.obtain and owned here; it is recycled whenever it is replaced or
	 * when fewer than two pointers remain.
	 */
	private MotionEvent m_previousEvent;
	private boolean m_isZooming = false;// is the user currently zooming?
	private final ZoomListener m_listener;

	public PinchZoomHandler(final ZoomListener listener) {
		m_listener = listener;
	}

	/**
	 * Angle in radians, from -π to π, of the line from pointer 1 to pointer 0; the event must hold
	 * at least two pointers.
	 */
	private static double angleOf(final MotionEvent event) {
		final double deltaX = event.getX(0) - event.getX(1);
		final double deltaY = event.getY(0) - event.getY(1);
		return Math.atan2(deltaY, deltaX);
	}

	/**
	 * Sharing a session attaches all its type 3 and 4 files, and sharing an event attaches at most
	 * one. When pix-and-audio sharing is on (default true), item has to be a GRDataSession or
	 * GRDataEvent, or the cast throws.
	 */
	public static Intent createShareIntent(final Context context,
			final ShareTextFormatter item, final String headerText,
			final String footerText) {
		// The database is reached through RadarManager's Application, not through the context
		// passed in.
		RadarManager radarManager = RadarManager.getInstance();
		Application application = radarManager.getApplication();
		GRDataManager db = GRDataManager.getInstance(application);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		boolean sharePixAndAudio = prefs.getBoolean("pref_share_pix_n_audio",
				true);

		List<String> data = new ArrayList<String>();
		ArrayList<Uri> uris = new ArrayList<Uri>();

		// Figure out which files to include, set title
		String title = null;
		if (item instanceof GRDataSession) {
			GRDataSession session = (GRDataSession) item;
			title = context.getResources().getString(
					R.string.share_subject_session);
			if (sharePixAndAudio)
				data = db.getSessionEntries(session);
		} else {
			title = context.getResources()
					.getString(R.string.share_subject_event);
			if (sharePixAndAudio) {
				GRDataEvent event = (GRDataEvent) item;
				String name = db.getEventData(event);
				// getEventData returns the empty string for other event types, so no attachment is
				// added for them.
				if (!"".equals(name)) {
					data.add(name);
				}
			}
		}

		// add files to URI list for picture & audio share
		for (String filename : data) {
			File file = new File(filename);
			uris.add(Uri.fromFile(file));
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		// More than one file gives ACTION_SEND_MULTIPLE with a list of streams, one file gives
		// ACTION_SEND with one stream, and no files gives ACTION_SEND with text only.
		if (uris.size() > 1) {
			sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			sendIntent
					.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else if (uris.size() == 1) {
			sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			sendIntent = new Intent(Intent.ACTION_SEND);
		}
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		// Format 1 and depth 2 are the same arguments getBody uses.
		String text = item.formatText(context, 1, 2);
		text = headerText + "\n" + text + "\n" + footerText;
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		// android.content.ClipboardManager with ClipData exists from API 11, so older devices skip
		// the clipboard copy.
		if (Build.VERSION.SDK_INT >= 11) {
			ClipboardManager clipboard = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(title, text));
		}

		return Intent.createChooser(sendIntent, context.getResources()
				.getString(R.string.share_chooser_title));
	}

	/**
	 * The first two-pointer event is only stored; each later one sends the previous angle minus
	 * the current angle, clamped to ±0.1 rad. For example, angles 0.50 then 0.35 give 0.15, which
	 * is sent as 0.1. Events with three or more pointers change nothing.
	 */
	public boolean onTouchEvent(final MotionEvent event) {
		// onZoomEnd fires once, on the first event with fewer than two pointers after at least one
		// zoom step.
		if (event.getPointerCount() < 2 && m_isZooming) {
			m_isZooming = false;
			m_listener.onZoomEnd();
		}
		// The ended pinch's last event is forgotten, so that the next pinch starts from its own.
		if (event.getPointerCount() < 2 && m_previousEvent != null) {
			m_previousEvent.recycle();
			m_previousEvent = null;
		}
		if (event.getPointerCount() == 2) {
			if (m_previousEvent == null) {
				m_previousEvent = MotionEvent.obtain(event);
			} else {
				m_isZooming = true;
				double change = angleOf(m_previousEvent) - angleOf(event);
				if (change < -0.1D) {
					change = -0.1D;
				} else if (change > 0.1D) {
					change = 0.1D;
				}
				m_listener.onZoom(change);
				m_previousEvent.recycle();
				m_previousEvent = MotionEvent.obtain(event);
			}
		}
		// The event is never consumed
		return false;
	}

	/**
	 * Returns the field before the first '|', for example 12 from "12|3.5|7", or -1 on any
	 * failure, including null or non-numeric content.
	 */
	public static int parseFirstInt(String content) {
		int value;
		try {
			value = Integer.valueOf(content.split("\\|")[0]);
		} catch (Exception e) {
			value = -1;
		}
		return value;
	}

	/**
	 * Second field, for example 3.5 from "12|3.5|7"; gives 0 when the field is missing or
	 * unreadable.
	 */
	public static float parseSecondFloat(String content) {
		float value;
		try {
			value = Float.valueOf(content.split("\\|")[1]);
		} catch (Exception e) {
			value = 0;
		}
		return value;
	}

	/**
	 * Third field, for example 7.0 from "12|3.5|7"; "12|3.5" gives 0 because the index error is
	 * caught.
	 */
	public static float parseThirdFloat(String content) {
		float value;
		try {
			value = Float.valueOf(content.split("\\|")[2]);
		} catch (Exception e) {
			value = 0;
		}
		return value;
	}
}
