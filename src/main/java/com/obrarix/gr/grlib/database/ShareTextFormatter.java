package com.obrarix.gr.grlib.database;

import android.content.Context;

/**
 * Subject asks formatText for format 0 and body for 1; both pass depth 2.
 */
public abstract class ShareTextFormatter {

	public final String getSubject(Context context) {
		return formatText(context, 0, 2);
	}

	public final String getBody(Context context) {
		return formatText(context, 1, 2);
	}

	protected abstract String formatText(Context context, int format, int depth);
}
