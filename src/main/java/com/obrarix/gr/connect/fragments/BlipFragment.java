/*
 * Draws a single blip on a circular bezel image. The event's content string supplies a blip type,
 * a distance and an angle. Once the bezel has been laid out and its size is known, the distance
 * and angle are turned into a position inside the largest centred square of the bezel. That
 * position is then applied with a zero-length translate animation that keeps its end state.
 */
package com.obrarix.gr.connect.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.connect.interfaces.EventDisplay;
import com.obrarix.gr.grlib.database.PinchZoomHandler;
import com.obrarix.gr.grlib.database.GRDataEvent;

public final class BlipFragment extends Fragment implements EventDisplay {

	private GRDataEvent event;
	private ImageView bezel;
	/**
	 * Both are in pixels and set in onResume: half the blip's edge length is used to centre the
	 * image, and the diagonal is kept as a margin from the rim.
	 */
	private float halfSize;
	private float diagonal;
	private int bezelWidth;
	private int bezelHeight;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_event_blip, container, false /* attachToRoot */);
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
	public final void onStart() {
		// Looked up in onStart so that onResume and the layout callback can read it.
		this.bezel = (ImageView)this.getActivity().findViewById(R.id.EventBlipBezel);
		super.onStart();
	}
	
	@Override
	public final void onResume() {
		final DisplayMetrics m = this.getResources().getDisplayMetrics();
		// Converts 40 dp to pixels with rounding, e.g. density 2.0 gives 80 px, so halfSize is 40
		// and the diagonal is sqrt(12800) ≈ 113.1.
		final int blipSizeInPx = (int)(40 * m.density + 0.5f);
		this.halfSize = 0.5f * blipSizeInPx;
		this.diagonal = (float)Math.sqrt(2 * blipSizeInPx * blipSizeInPx);
		
		if(this.event != null) {
			final ViewTreeObserver vto = this.bezel.getViewTreeObserver();
		    if (vto.isAlive()) {
		        // Width and height are zero until the bezel has been laid out, so the positioning
		        // waits for a layout pass and removes its listener so it runs once.
		        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
					
					@Override
					public final void onGlobalLayout() {
						BlipFragment.this.bezel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						BlipFragment.this.bezelWidth = BlipFragment.this.bezel.getWidth();
						BlipFragment.this.bezelHeight = BlipFragment.this.bezel.getHeight();
						
				        // All three values come from the same content string: an int type followed
				        // by two floats, the second of which is used as an angle in radians by
				        // Math.cos and Math.sin.
				        final float distance = PinchZoomHandler.parseSecondFloat(BlipFragment.this.event.getContent());
						final float angle = PinchZoomHandler.parseThirdFloat(BlipFragment.this.event.getContent());
						final int blipType = PinchZoomHandler.parseFirstInt(BlipFragment.this.event.getContent());
						
						final ImageView blip = (ImageView)getActivity().findViewById(R.id.EventBlipBlip);
						
						final int blipdraw;
						// Type 0 and any unrecognised value both fall back to the green blip.
						switch (blipType) {
						case 1:
							blipdraw = R.drawable.gr4_blip_yellow;
							break;
						case 2:
							blipdraw = R.drawable.gr4_blip_purple;
							break;
						case 3:
							blipdraw = R.drawable.gr4_blip_red;
							break;
						case 0:
						default:
							blipdraw = R.drawable.gr4_blip_green;
							break;
						}
						
						blip.setImageResource(blipdraw);
						blip.bringToFront();
				        // The animation starts from the parent's centre and ends at the computed
				        // fractions of the parent's size; a duration of 0 with fillAfter set makes
				        // the blip appear at its final spot at once and stay there.
				        final BlipPosition position = new BlipPosition(distance, angle);
				        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				        	0.5f,
				            Animation.RELATIVE_TO_PARENT,
				            position.offsetX,
				            Animation.RELATIVE_TO_PARENT,
				            0.5f,
				            Animation.RELATIVE_TO_PARENT,
				            position.offsetY);
				        anim.setDuration(0);
				        anim.setFillAfter(true);
				        blip.startAnimation(anim);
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
    
    /**
     * Converts polar input into fractions of the bezel size. Example: bezel 800x600 with diagonal
     * 113.1 and halfSize 40 gives square 600, centre 300, startX 100, startY 0, radius 186.9;
     * distance 1 at angle 0 gives x = 100 + 300 + 186.9 - 40 = 546.9 → 0.684 and y = 260 → 0.433.
     */
    final class BlipPosition {
        public float offsetX;
        public float offsetY;

        public BlipPosition(final float distance, final float angle) {
        	final float availableSpace = Math.min(BlipFragment.this.bezelWidth, BlipFragment.this.bezelHeight);
        	final float centerX = availableSpace / 2;
        	
        	final float startX = (BlipFragment.this.bezelWidth - availableSpace) / 2;
        	final float startY = (BlipFragment.this.bezelHeight - availableSpace) / 2;
        	
            // Subtracting the diagonal keeps a blip at distance 1 inside the rim instead of on its
            // edge.
            final float radialRef = centerX - BlipFragment.this.diagonal;
            final float offsetXPx = radialRef * distance * (float)Math.cos(angle);
            final float offsetYPx = radialRef * distance * (float)Math.sin(angle);
            
            final float finalOffsetXPx = startX + centerX + offsetXPx - BlipFragment.this.halfSize;
            final float finalOffsetYPx = startY + centerX + offsetYPx - BlipFragment.this.halfSize;

            this.offsetX = finalOffsetXPx / BlipFragment.this.bezelWidth;
            this.offsetY = finalOffsetYPx / BlipFragment.this.bezelHeight;
        }
    }
}
