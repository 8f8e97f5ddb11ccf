/*
 * Shows the recorded sessions in a list, newest first, and opens a session's details on tap or a
 * delete dialog on long press. A CursorLoader with id 1 queries the session table through
 * GRDataProvider.sessionUri, and LogCursorAdapter draws each row with a date header and the
 * digital typeface. While the fragment is resumed, a LOG_CHANGE broadcast is routed through
 * RefreshHandler to restart that loader. After any pause, the loader is also restarted on resume
 * to pick up changes made while the receiver was unregistered.
 */
package com.obrarix.gr.connect.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.connect.SessionDetailActivity;
import com.obrarix.gr.connect.util.EventCursorAdapter;
import com.obrarix.gr.grlib.database.GRDataProvider;
import com.obrarix.gr.grlib.database.GRDataSession;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DrawerLogsFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
	private LogCursorAdapter adapter;
	/**
	 * Stays false until the first onPause, so the very first onResume does not restart the loader
	 * that onActivityCreated has just started.
	 */
	private boolean restartOnResume = false;
	/**
	 * Loaded in onActivityCreated and read by LogCursorAdapter.newView, so rows can only be
	 * inflated after the activity has been created.
	 */
	private Typeface digitalTypeface;
	/**
	 * Broadcasts only post message 0 here; RefreshHandler does the actual reload through the
	 * fragment's LoaderManager.
	 */
	private Handler handler = new RefreshHandler(this);
	private BroadcastReceiver logChangeReceiver;

	public DrawerLogsFragment() {
		// Created in the constructor so the same receiver instance is registered in onResume and
		// unregistered in onPause.
		logChangeReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(
						"com.obrarix.gr.grlib.LOG_CHANGE")) {
					// Message 0 is the only case RefreshHandler handles; it restarts loader 1.
					Message.obtain(handler, 0).sendToTarget();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_drawer_logs, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		digitalTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"digital7.ttf");
		// Loader id 1 is the same id that onResume and RefreshHandler restart, so all of them
		// reload the same query.
		this.getLoaderManager().initLoader(1, null, this);
		// Configure the adapter
		adapter = new LogCursorAdapter(this.getActivity(), null);
		// Assign adapter
		this.setListAdapter(adapter);
		// Configure long click listener
		this.getListView().setOnItemLongClickListener(this);

	}

	@Override
	public void onResume() {
		// Registered only between onResume and onPause, so no log-change broadcasts are received
		// while the fragment is paused.
		getActivity().registerReceiver(logChangeReceiver,
				new IntentFilter("com.obrarix.gr.grlib.LOG_CHANGE"));
		// Rebuilds the cursor after a pause, because log changes sent while the receiver was
		// unregistered were never seen.
		if (restartOnResume)
			getLoaderManager().restartLoader(1, null, this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The flag is never reset, so every later resume reloads the list.
		restartOnResume = true;
		getActivity().unregisterReceiver(logChangeReceiver);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// For a CursorAdapter the item is the shared cursor, already moved to this row; the
		// columns read below must be in the projection from onCreateLoader.
		Cursor c = (Cursor) getListView().getItemAtPosition(position);
		// Build the session
		GRDataSession session = new GRDataSession(
				c.getString(c
						.getColumnIndex("title")),
				c.getString(c
						.getColumnIndex("description")),
				c.getLong(c
						.getColumnIndex("startDate")),
				c.getFloat(c
						.getColumnIndex("scanFrequency")),
				c.getFloat(c
						.getColumnIndex("duplicationThreshold")),
				c.getFloat(c
						.getColumnIndex("refreshRate")),
				c.getFloat(c
						.getColumnIndex("signalTimeout")),
				c.getFloat(c
						.getColumnIndex("trackedGhosts")),
				c.getInt(c
						.getColumnIndex("eventCount")));
		// Here _id is read with getInt; onItemLongClick reads the same column as a string and
		// parses it, and both give the same number.
		session.setId(c.getInt(c
				.getColumnIndex("_id")));

		// The session, with its id, is handed to SessionDetailActivity under the "grDataSession"
		// extra.
		Intent intent = new Intent(this.getActivity(),
				SessionDetailActivity.class);
		intent.putExtra("grDataSession", session);
		this.getActivity().startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Rebuilds the same GRDataSession as onListItemClick so the delete dialog gets the full
		// row, not just the list id.
		Cursor c = (Cursor) getListView().getItemAtPosition(position);

		GRDataSession session = new GRDataSession(
				c.getString(c
						.getColumnIndex("title")),
				c.getString(c
						.getColumnIndex("description")),
				c.getLong(c
						.getColumnIndex("startDate")),
				c.getFloat(c
						.getColumnIndex("scanFrequency")),
				c.getFloat(c
						.getColumnIndex("duplicationThreshold")),
				c.getFloat(c
						.getColumnIndex("refreshRate")),
				c.getFloat(c
						.getColumnIndex("signalTimeout")),
				c.getFloat(c
						.getColumnIndex("trackedGhosts")),
				c.getInt(c
						.getColumnIndex("eventCount")));
		// The column is read as text and parsed; a non-numeric value would throw
		// NumberFormatException.
		session.setId(Integer.parseInt(c.getString(c
				.getColumnIndex("_id"))));

		// The dialog reads the session back from its arguments under "grDataSession".
		DeleteDialogFragment dialog = new DeleteDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable("grDataSession", session);
		dialog.setArguments(args);

		dialog.show(getActivity().getSupportFragmentManager(),
				"DrawerLogsFragment");
		// Returning true consumes the long press, so onListItemClick is not also called for it.
		return true;
	}

	// Loader Callbacks
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Every column read by the click handlers and by the adapter must appear here; _id is also
		// required by CursorAdapter.
		String[] projection = { "_id",
				"title",
				"description",
				"startDate",
				"scanFrequency",
				"duplicationThreshold",
				"refreshRate",
				"signalTimeout",
				"trackedGhosts",
				"eventCount" };

		// Ordering by startDate DESC puts the newest session at position 0, which the default
		// titles in bindView depend on.
		return new CursorLoader(
				getActivity(),
				GRDataProvider.sessionUri,
				projection,
				null,
				null,
				"startDate DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The loader owns the cursor, so the adapter only swaps references and does not close the
		// old cursor.
		adapter.swapCursor(data);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor, so the list never
		// reads a closed cursor.
		adapter.swapCursor(null);
		adapter.notifyDataSetChanged();
	}

	// Adapter
	final class LogCursorAdapter extends EventCursorAdapter {
		/**
		 * Used to reach the fragment's typeface and string resources from inside the adapter.
		 */
		private DrawerLogsFragment fragment;

		public LogCursorAdapter(Context context, Cursor c) {
			// The adapter starts with no cursor and the constructor's c argument is not used; rows
			// appear once onLoadFinished swaps in the loader's cursor.
			super(context, null, R.layout.cell_list_header, 0);
			this.fragment = DrawerLogsFragment.this;
		}

		@Override
		protected final String getHeaderText(Cursor cursor) {
			// Builds the header from the row's startDate as a LONG date in the device's default
			// locale, so rows from the same day get the same text.
			java.text.DateFormat df = java.text.DateFormat
					.getDateInstance(java.text.DateFormat.LONG,
							Locale.getDefault());
			long millis = cursor
					.getLong(cursor
							.getColumnIndex("startDate"));
			return df.format(new Date(millis));
		}

		@Override
		public final View newView(Context context, Cursor c, ViewGroup parent) {
			// The ViewHolder stored in the tag lets bindView reuse the three labels without
			// calling findViewById again.
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.cell_logs, parent, false);
			// Create view holder
			ViewHolder holder = new ViewHolder();
			holder.mainLabel = (TextView) view
					.findViewById(R.id.CellLogsMainLabel);
			holder.smallLeftLabel = (TextView) view
					.findViewById(R.id.CellLogsSmallLeft);
			holder.smallRightLabel = (TextView) view
					.findViewById(R.id.CellLogsSmallRight);
			// Assign font
			holder.mainLabel.setTypeface(fragment.digitalTypeface);
			// All three labels use the digital typeface loaded in onActivityCreated.
			holder.smallLeftLabel.setTypeface(fragment.digitalTypeface);
			holder.smallRightLabel.setTypeface(fragment.digitalTypeface);
			// Assign holder
			view.setTag(holder);
			return view;
		}

		@Override
		public final void bindView(View view, Context context, Cursor c) {

			// Views come from newView, so the tag is always a ViewHolder.
			ViewHolder holder = (ViewHolder) view.getTag();

			String title = c
					.getString(c
							.getColumnIndex("title"));
			long startDate = c
					.getLong(c
							.getColumnIndex("startDate"));
			int count = c
					.getInt(c
							.getColumnIndex("eventCount"));

			// Numbers sessions upward from the oldest: with 5 rows sorted newest first, position 0
			// gets 5 and position 4 gets 1.
			String defaultTitle = fragment
					.getString(R.string.para_session_title,
							(c.getCount() - c.getPosition()));
			// An empty stored title falls back to the numbered default.
			String finalTitle = (title.length() > 0) ? title : defaultTitle;

			holder.mainLabel.setText(finalTitle);
			// The row shows only the start time in MEDIUM style; the date itself is shown in the
			// header.
			java.text.DateFormat tf = java.text.DateFormat.getTimeInstance(
					java.text.DateFormat.MEDIUM, Locale.getDefault());
			holder.smallLeftLabel.setText(tf.format(new Date(startDate)));
			// The event count is formatted into the para_event_count string resource.
			String countStr = fragment.getString(R.string.para_event_count,
					count);

			holder.smallRightLabel.setText(countStr);
		}

		// Cell view holder, also carrying static media helpers
		public class ViewHolder {
			/**
			 * Filled once in newView and reused by bindView.
			 */
			TextView mainLabel;
			TextView smallLeftLabel;
			TextView smallRightLabel;

			/**
			 * Decodes in two passes: the first reads only the image size, the second decodes a
			 * reduced copy. Returns null if the file is missing or decoding throws.
			 */
			public static Bitmap decodeSampledBitmap(String filePath,
					int reqWidth, int reqHeight) {
				Bitmap finalImage = null;
				File imgFile = new File(filePath);
				if (imgFile.exists()) {

					try {
						final BitmapFactory.Options options = new BitmapFactory.Options();
						// With inJustDecodeBounds set, decodeFile fills outWidth and outHeight
						// without allocating pixels.
						options.inJustDecodeBounds = true;

						BitmapFactory.decodeFile(imgFile.getAbsolutePath(),
								options);

						int height = options.outHeight;
						int width = options.outWidth;
						int inSampleSize = 1;

						// Example: a 4000x3000 image with a 1000x1000 request gives width ratio 4
						// and height ratio 3; the smaller, 3, is used, so neither side drops below
						// the requested size.
						if (height > reqHeight || width > reqWidth) {
							int heightRatio = Math.round((float) height
									/ (float) reqHeight);
							int widthRatio = Math.round((float) width
									/ (float) reqWidth);

							inSampleSize = Math.min(heightRatio, widthRatio);
						}

						options.inSampleSize = inSampleSize;

						// The flag must be cleared, or the second decode would again return only
						// bounds.
						options.inJustDecodeBounds = false;

						finalImage = BitmapFactory.decodeFile(
								imgFile.getAbsolutePath(), options);
					} catch (Exception e) {
						// Any decoding failure is reported to the caller as a null bitmap.
						finalImage = null;
					}
				}

				return finalImage;

			}

			/**
			 * Type 1 uses the app's external Pictures directory, type 2 Movies, and any other type
			 * an "Audio" directory.
			 */
			public static File createMediaFile(Context ctx, int mediaType) {

				File dir;
				if (mediaType == 1) {
					dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				} else if (mediaType == 2) {
					dir = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
				} else { // AUDIO
					dir = ctx.getExternalFilesDir("Audio");
				}

				// If getExternalFilesDir returned null, the NullPointerException from exists() is
				// caught here and null is returned.
				try {
					// Check create storage location if necessary
					if (!dir.exists()) {
						if (!dir.mkdirs())
							return null;
					}
				} catch (Exception e) {
					return null;
				}

				// Only types 1, 2 and 3 produce a file, named prefix + yyyyMMdd_HHmmss +
				// extension; for any other type the directory may be created but null is returned.
				File mediaFile = null;
				if (mediaType == 1) {
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
							Locale.getDefault()).format(new Date());
					mediaFile = new File(dir.getPath() + File.separator
							+ "IMG_" + timeStamp
							+ ".jpg");
				} else if (mediaType == 2) {
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
							Locale.getDefault()).format(new Date());
					mediaFile = new File(dir.getPath() + File.separator
							+ "VID_" + timeStamp
							+ ".mp4");
				} else if (mediaType == 3) {
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
							Locale.getDefault()).format(new Date());
					mediaFile = new File(dir.getPath() + File.separator
							+ "AUD_" + timeStamp
							+ ".3gp");
				}

				return mediaFile;
			}

			/**
			 * Returns true only for MEDIA_MOUNTED; read-only and every other state give false.
			 */
			public static boolean isExternalStorageWritable() {
				boolean writable = false;
				String state = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(state)) {
					// We can read and write the media
					writable = true;
				} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					// We can only read the media
					writable = false;
				} else {
					// Something else is wrong. It may be one of many other
					// states, but all we need
					// to know is we can neither read nor write
					writable = false;
				}
				return writable;
			}
		}
	}

	// Message handler to ensure refresh occurs on UI thread
	static final class RefreshHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding a destroyed fragment in memory; such
		 * messages are dropped.
		 */
		private WeakReference<DrawerLogsFragment> fragmentRef;

		RefreshHandler(DrawerLogsFragment fragment) {
			fragmentRef = new WeakReference<DrawerLogsFragment>(fragment);
		}

		@Override
		public final void handleMessage(Message msg) {
			DrawerLogsFragment fragment = fragmentRef.get();
			if (fragment != null) {
				switch (msg.what) {
				case 0:
					try {
						// Any exception from the restart is swallowed, so a refresh that cannot be
						// done is simply skipped.
						fragment.getLoaderManager().restartLoader(1, null,
								fragment);
					} catch (Exception e) {
					}
					break;
				}
			}
		}
	}
}
