/*
 * Shows an event's content string as the spoken word in a TextView. The event is set by the host
 * through setEvent or restored from the "grevent" key of the saved state, and the text is filled
 * in during onResume.
 */
package com.obrarix.gr.connect.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.connect.interfaces.EventDisplay;
import com.obrarix.gr.grlib.database.GRDataEvent;

public final class WordFragment extends Fragment implements EventDisplay {

	private GRDataEvent event;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_event_word, container, false /* attachToRoot */);
	}
	
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		if(savedInstanceState != null) {
			this.event = savedInstanceState.getParcelable("grevent");
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		outState.putParcelable("grevent", this.event);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public final void onResume() {
		// Without an event the text view keeps whatever text it already has.
		if (this.event != null) {
			final TextView spoken = (TextView)this.getActivity().findViewById(R.id.EventWordSpokenWord);
			spoken.setText(this.event.getContent());
		}
		super.onResume();
	}
	
    @Override
    public final void setEvent(final GRDataEvent event) {
    	this.event = event;
    }
}
