/*
 * Shows an event's image in an ImageView. The event comes from the host or from the saved state.
 * Once the view has been laid out, the content string is decoded into a bitmap sampled to the
 * view's size. If decoding yields nothing, the view is hidden.
 */
package com.obrarix.gr.connect.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.connect.interfaces.EventDisplay;
import com.obrarix.gr.grlib.database.GRDataEvent;

public final class ImageFragment extends Fragment implements EventDisplay {

	private GRDataEvent event;
	private ImageView imageView;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_event_image, container, false /* attachToRoot */);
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
		if (this.event != null) {
			// Looked up through the activity rather than the fragment's own view, and only when an
			// event is present.
			this.imageView = (ImageView)this.getActivity().findViewById(R.id.EventImageImage);
			
		    final ViewTreeObserver vto = this.imageView.getViewTreeObserver();
		    if (vto.isAlive()) {
		        // The view's width and height are zero before layout, so decoding is deferred to
		        // the first layout pass, and the listener removes itself so the bitmap is decoded
		        // only once.
		        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					
					@Override
					public final void onGlobalLayout() {
						ImageFragment.this.imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						
						// Reuses the list adapter's static decoder with the measured size as the
						// target, so the bitmap is scaled to what the view can show.
						final Bitmap b = DrawerLogsFragment.LogCursorAdapter.ViewHolder.decodeSampledBitmap(ImageFragment.this.event.getContent(), ImageFragment.this.imageView.getWidth(), ImageFragment.this.imageView.getHeight());
						if (b == null) {
							// GONE collapses the view entirely instead of leaving an empty frame.
							ImageFragment.this.imageView.setVisibility(View.GONE);
						} else {
							ImageFragment.this.imageView.setImageBitmap(b);
						}
					}
				});
		    }
		}
		super.onResume();
	}
	
    @Override
    public final void setEvent(final GRDataEvent event) {
    	this.event = event;
    }
}
