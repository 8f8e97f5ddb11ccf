/*
 * Lists logged events newest first under date headers, reading them from the event content
 * provider, and reloads the list when a LOG_CHANGE broadcast arrives while the fragment is
 * resumed. A CursorLoader runs the query, and onLoadFinished swaps its cursor into
 * ReadingsAdapter. The adapter rebuilds each row as a GRDataEvent to choose the label, time,
 * background and icon. The broadcast receiver posts to ReloadHandler, which restarts the loader
 * and holds the fragment only weakly. A tap opens the event's detail screen and a long press
 * offers the event for deletion; both pass a GRDataEvent rebuilt from the tapped row.
 */
package com.obrarix.gr.connect.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrarix.gr.connect.EventDetailActivity;
import com.obrarix.gr.connect.R;
import com.obrarix.gr.connect.util.EventCursorAdapter;
import com.obrarix.gr.grlib.database.GRDataEvent;
import com.obrarix.gr.grlib.database.GRDataProvider;
import com.obrarix.gr.grlib.database.PinchZoomHandler;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class ReadingsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {

    /**
     * Binds event rows into cell_readings views; getHeaderText supplies the date text for the
     * header cells that use the cell_list_header layout.
     */
    final class ReadingsAdapter extends EventCursorAdapter {
    	    	    
        private ReadingsFragment owner;
      
        /**
         * Caches the cell's child views in the view's tag so that bindView avoids findViewById on
         * recycled cells.
         */
        public final class ViewHolder {
            ImageView background;
            TextView mainLabel;
            TextView detailLabel;
            ImageView icon;
        }

        public ReadingsAdapter( Context context, Cursor cursor ) {
        	// Starts with no cursor; the loader's cursor arrives later through swapCursor.
        	super(context, null, R.layout.cell_list_header, 0);
        	owner = ReadingsFragment.this;
        }

        @Override
        public final View newView( Context context, Cursor cursor, ViewGroup parent ) {

        	View view = LayoutInflater.from(mContext).inflate(R.layout.cell_readings, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.background = (ImageView)view.findViewById(R.id.CellReadingsBG);
            holder.mainLabel = (TextView)view.findViewById(R.id.CellReadingsMainLabel); 
            holder.detailLabel = (TextView)view.findViewById(R.id.CellReadingsDetailLabel); 
        	holder.icon = (ImageView)view.findViewById(R.id.CellReadingsIcon);
        	// The typeface must already be loaded; onActivityCreated sets it before it creates the
        	// adapter.
        	holder.mainLabel.setTypeface(owner.typeface);
        	holder.detailLabel.setTypeface(owner.typeface);
            view.setTag(holder);
            return view;
        }

        @Override
        public final void bindView( View view, Context context, Cursor cursor ) {

            ViewHolder holder = (ViewHolder) view.getTag();
            // Columns are looked up by name, so the loader's projection must include every column
            // read here.
            int type = cursor.getInt(cursor.getColumnIndex("type"));

            GRDataEvent event = new GRDataEvent(type,
                    cursor.getString(cursor.getColumnIndex("data")),
                    cursor.getLong(cursor.getColumnIndex("timeStamp")),
                    cursor.getLong(cursor.getColumnIndex("radarStart")),
                    cursor.getFloat(cursor.getColumnIndex("latitude")),
                    cursor.getFloat(cursor.getColumnIndex("longitude")),
                    cursor.getFloat(cursor.getColumnIndex("heading")),
                    cursor.getFloat(cursor.getColumnIndex("altitude")),
                    cursor.getString(cursor.getColumnIndex("note"))
            );

            // The _id is read as a string and parsed, so a non-numeric value would throw
            // NumberFormatException.
            event.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))));

        	// Reset to 18 on every bind because a recycled cell may still carry the size 23 set
        	// for type 1 below.
        	holder.mainLabel.setTextSize(18F);
        	holder.mainLabel.setText(event.formatBrief(context, 0));
        	holder.detailLabel.setText(DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()).format(new Date(event.getTime())));
        	
        	// Counting from the end of the newest-first cursor gives each row a stable rank from
        	// the oldest, so its background stays the same when newer rows arrive. With 10 rows,
        	// position 0 gives 10 % 6 = 4 and position 3 gives 7 % 6 = 1. The value is never
        	// negative because position is below count.
        	switch( ( cursor.getCount() - cursor.getPosition() ) % 6 ) {
        	case 0:
        		holder.background.setImageResource(R.drawable.gr4_bg_readings_0);
        		break;
        	case 1:
        		holder.background.setImageResource(R.drawable.gr4_bg_readings_1);
        		break;
        	case 2:
        		holder.background.setImageResource(R.drawable.gr4_bg_readings_2);
        		break;
        	case 3:
        		holder.background.setImageResource(R.drawable.gr4_bg_readings_3);
        		break;
        	case 4:
        		holder.background.setImageResource(R.drawable.gr4_bg_readings_4);
        		break;
        	case 5:
        		holder.background.setImageResource(R.drawable.gr4_bg_readings_5);
        		break;
        	}

            // Type 2 picks a signal icon from the first integer in the content: 3 is high, 2
            // medium-high, 1 medium-low, and anything else low. Type 4 shows audio, type 3 an
            // image, and type 1 a word with larger text; every other type shows the unknown icon.
            switch ( event.getType() ) {
            case 2:
                switch(PinchZoomHandler.parseFirstInt(event.getContent())) {
                case 3:
                    holder.icon.setImageResource(R.drawable.gr4_icon_signal_hi);
                    break;
                case 2:
                    holder.icon.setImageResource(R.drawable.gr4_icon_signal_med_hi);
                    break;
                case 1:
                    holder.icon.setImageResource(R.drawable.gr4_icon_signal_med_low);
                    break;
                default:
                    holder.icon.setImageResource(R.drawable.gr4_icon_signal_low);
                    break;
                }
                break;
            case 4:
            	holder.icon.setImageResource(R.drawable.gr4_icon_audio);
                break;
            case 3:
            	holder.icon.setImageResource(R.drawable.gr4_icon_image);
                break;
            case 1:
            	holder.mainLabel.setTextSize(23F);
            	holder.icon.setImageResource(R.drawable.gr4_icon_word);
                break;
            default:
            	holder.icon.setImageResource(R.drawable.gr4_icon_unknown);
                break;
            }
            
        }
        
        @Override
        protected final String getHeaderText( Cursor cursor ) {
			// Formats the row's timeStamp as a long date in the default locale.
			return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(new Date(cursor.getLong(cursor.getColumnIndex("timeStamp"))));
        }
      
    }

    /**
     * Holds the fragment only weakly, so a pending reload message neither keeps it alive nor acts
     * after it has been collected.
     */
    static final class ReloadHandler extends Handler {

		private WeakReference<ReadingsFragment> fragmentRef;

		ReloadHandler( ReadingsFragment fragment ) {
			fragmentRef = new WeakReference<ReadingsFragment>(fragment);
		}
		
		@Override
		public final void handleMessage( Message msg ) {
			
			final ReadingsFragment fragment = fragmentRef.get();
			if ( fragment == null ) {
				return;
			}

			switch ( msg.what ) {
			case EVENT_DATA_CHANGE:
				try {
	                // Restarting drops the old query and runs it again; any exception is dropped
	                // and the reload is skipped.
	                fragment.getLoaderManager().restartLoader(fragment.ID_LOADER_LIST, null, fragment);
				} catch( Exception ignored ) {
				}
				break;
			}

		}
	}

	Typeface typeface;
	private final int ID_LOADER_LIST = 1;
	private static final int EVENT_DATA_CHANGE = 0;
	ReadingsAdapter adapter;
	/**
	 * Set on the first pause and never cleared, so every later resume runs the query again.
	 */
	private boolean paused = false;
	private Handler handler = new ReloadHandler(this);

	public ReadingsFragment() {}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated(savedInstanceState);
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "dotmatrixregular.ttf");
        // The loader is set up before the adapter exists; onLoadFinished and onLoaderReset both
        // use the adapter field.
        getLoaderManager().initLoader(ID_LOADER_LIST, null, this);
        adapter = new ReadingsAdapter(getActivity(), null);
        setListAdapter(adapter);
        // Taps go to onListItemClick through ListFragment, but long presses need this separate
        // listener.
        getListView().setOnItemLongClickListener(this);
    }

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		return inflater.inflate(R.layout.fragment_readings, container, false);
	}

	@Override
    public void onResume() {
		// Registration is paired with unregisterReceiver in onPause, so changes made while paused
		// are missed; the restart below catches them on the next resume.
		getActivity().registerReceiver(receiver, new IntentFilter("com.obrarix.gr.grlib.LOG_CHANGE"));
		if ( paused ) {
			 getLoaderManager().restartLoader(ID_LOADER_LIST, null, this);
		}
		super.onResume();
    }

    @Override
    public void onPause() {
    	super.onPause();
    	paused = true;
    	getActivity().unregisterReceiver(receiver);
    }

	@Override
    public void onListItemClick( ListView l, View v, int position, long id ) {
        // The item is cast to Cursor positioned at the tapped row and read by column name, as in
        // bindView.
        Cursor cursor = (Cursor) getListView().getItemAtPosition(position);

        GRDataEvent event = new GRDataEvent(cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getString(cursor.getColumnIndex("data")),
                cursor.getLong(cursor.getColumnIndex("timeStamp")),
                cursor.getLong(cursor.getColumnIndex("radarStart")),
                cursor.getFloat(cursor.getColumnIndex("latitude")),
                cursor.getFloat(cursor.getColumnIndex("longitude")),
                cursor.getFloat(cursor.getColumnIndex("heading")),
                cursor.getFloat(cursor.getColumnIndex("altitude")),
                cursor.getString(cursor.getColumnIndex("note"))
        );

        // Here _id is read as an int, and the event travels to EventDetailActivity under the
        // grDataEvent key.
        event.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
        intent.putExtra("grDataEvent", event);
        getActivity().startActivity(intent);
    }

    @Override
    public boolean onItemLongClick( AdapterView<?> adapterView, View view, int position, long id ) {

        Cursor cursor = (Cursor) getListView().getItemAtPosition(position);

        GRDataEvent event = new GRDataEvent(cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getString(cursor.getColumnIndex("data")),
                cursor.getLong(cursor.getColumnIndex("timeStamp")),
                cursor.getLong(cursor.getColumnIndex("radarStart")),
                cursor.getFloat(cursor.getColumnIndex("latitude")),
                cursor.getFloat(cursor.getColumnIndex("longitude")),
                cursor.getFloat(cursor.getColumnIndex("heading")),
                cursor.getFloat(cursor.getColumnIndex("altitude")),
                cursor.getString(cursor.getColumnIndex("note"))
        );

        event.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("_id"))));

        // The dialog receives the event under the same grDataEvent key; returning true consumes
        // the long press so onListItemClick does not also run.
        DeleteDialogFragment dialog = new DeleteDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("grDataEvent", event);
        dialog.setArguments(args);
        dialog.show(getActivity().getSupportFragmentManager(), "ReadingsFragment");

        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int pId, Bundle pArgs) {

        String[] projection = new String[]{"_id",
                "type",
                "data",
                "timeStamp",
                "radarStart",
                "longitude",
                "latitude",
                "heading",
                "altitude",
                "note"
        };

        // With no selection every event is returned, newest first; the background scheme in
        // bindView relies on this descending order.
        return new CursorLoader (getActivity(), GRDataProvider.eventUri, projection, null, null, "timeStamp DESC");
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader ) {
        // Dropping the cursor before the loader releases it keeps the list from reading a cursor
        // that is no longer valid.
        adapter.swapCursor(null);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor ) {
        // The new cursor replaces the old one, and the list redraws from it.
        adapter.swapCursor(cursor);
        adapter.notifyDataSetChanged();
    }

	private BroadcastReceiver receiver = new BroadcastReceiver() {
			
		@Override
		public void onReceive( Context context, Intent intent ) {
			
			final String action = intent.getAction();
			
			// Only LOG_CHANGE is registered, and it is handed to the handler as EVENT_DATA_CHANGE
			// so the reload runs through ReloadHandler.
			if ( action.equals("com.obrarix.gr.grlib.LOG_CHANGE") ) {
				Message m = Message.obtain(handler, ReadingsFragment.EVENT_DATA_CHANGE);
				m.sendToTarget();
			}
		}
	};

}
