package com.obrarix.gr.connect.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A cursor adapter that puts a header above a row whenever the row's header text differs from the
 * row before. Subclasses make and bind the rows themselves; the header layout is a TextView.
 */
public abstract class EventCursorAdapter extends CursorAdapter {
	private final int headerLayout;

	public EventCursorAdapter(Context context, Cursor cursor, int headerLayout, int flags) {
		super(context, cursor, flags);
		this.headerLayout = headerLayout;
	}

	protected abstract String getHeaderText(Cursor cursor);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		String previous = null;
		if (position > 0 && cursor.moveToPosition(position - 1)) {
			previous = getHeaderText(cursor);
		}
		cursor.moveToPosition(position);
		String header = getHeaderText(cursor);

		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(mContext);
			row.setOrientation(LinearLayout.VERTICAL);
			row.addView(LayoutInflater.from(mContext).inflate(headerLayout, row, false));
			row.addView(newView(mContext, cursor, row));
		}
		TextView headerView = (TextView) row.getChildAt(0);
		headerView.setText(header);
		headerView.setVisibility(header.equals(previous) ? View.GONE : View.VISIBLE);
		bindView(row.getChildAt(1), mContext, cursor);
		return row;
	}
}
