/*
 * Lists the events of the session passed in the hosting activity's "grDataSession" extra and opens
 * an event's details when it is tapped. If there is no extra or no session, no adapter is set and
 * the list stays empty.
 */
package com.obrarix.gr.connect.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obrarix.gr.connect.EventDetailActivity;
import com.obrarix.gr.connect.R;
import com.obrarix.gr.connect.util.EventAdapter;
import com.obrarix.gr.grlib.RadarManager;
import com.obrarix.gr.grlib.database.GRDataEvent;
import com.obrarix.gr.grlib.database.GRDataManager;
import com.obrarix.gr.grlib.database.GRDataSession;

import java.util.List;

public class EventListFragment extends ListFragment {
	private GRDataSession session;
	private EventAdapter eventAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_event_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The session comes from the activity's intent, not from fragment arguments.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null) {
			session = (GRDataSession) extras.get("grDataSession");
			if (session != null) {
				GRDataManager grDataManager = GRDataManager.getInstance(RadarManager.getInstance()
						.getApplication());

				// Events are looked up by the session's start time rather than its id.
				List<GRDataEvent> events = grDataManager
						.getEventsForSession(session.getStartTime());
				eventAdapter = new EventAdapter(getActivity(), 
						R.layout.cell_event_list, events);
				// The adapter holds GRDataEvent objects, which onListItemClick relies on when it
				// casts getItem.
				setListAdapter(eventAdapter);
			}
		}		
	}

    /*
     * Called when an item in the list is clicked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Passes the tapped event to EventDetailActivity under the "grDataEvent" extra.
    	GRDataEvent event = (GRDataEvent) getListAdapter()
				.getItem(position);
    	Intent intent = new Intent(getActivity(), EventDetailActivity.class);
    	intent.putExtra("grDataEvent", event);
    	getActivity().startActivity(intent);
    }	
}
