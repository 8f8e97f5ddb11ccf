/*
 * An ArrayAdapter whose rows come from the superclass. Each row's text is replaced with the
 * event's brief format at level 1.
 */
package com.obrarix.gr.connect.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obrarix.gr.grlib.database.GRDataEvent;

import java.util.List;

/**
 * Lists events, one brief line each, in a TextView row layout.
 */
public class EventAdapter extends ArrayAdapter<GRDataEvent> {

	public EventAdapter(Context context, int layout, List<GRDataEvent> events) {
		super(context, layout, events);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The superclass reuses convertView and fills in the toString text; the cast needs the row
		// layout's root to be a TextView.
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).formatBrief(getContext(), 1));
		return view;
	}
}
