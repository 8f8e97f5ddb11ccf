/*
 * Shows a radar screen: a rotating sweep image over an overlay, plus coloured blip images placed
 * inside a circle, driven by broadcasts from the radar service. While the fragment is resumed, a
 * BroadcastReceiver turns each broadcast into a message for RadarHandler, which makes the
 * broadcast-driven view changes. The handler holds the fragment only weakly, so queued messages do
 * not keep it alive. onStart must find the blip and sweep views before onResume, which needs them
 * for the layout listener that measures the sweep view, builds the sweep animation and applies the
 * sensitivity. A reset message reschedules itself to clear blips once a minute until onPause
 * removes it and unregisters the receiver.
 */
package com.obrarix.gr.connect.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.grlib.Ghost;
import com.obrarix.gr.grlib.RadarManager;
import com.obrarix.gr.grlib.SensitivitySettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RadarFragment extends Fragment implements View.OnLongClickListener, Animation.AnimationListener {

	/**
	 * Implemented by a host activity that wants long presses on the overlay; onAttach keeps it
	 * only when the activity implements it.
	 */
	public interface RadarListener {
		public void onLongPress();
	}
	
	static final class RadarHandler extends Handler {
		
		private WeakReference<RadarFragment> fragmentRef;
		
		RadarHandler( RadarFragment fragment ) {
			fragmentRef = new WeakReference<RadarFragment>(fragment);
		}
		
		@Override
		public final void handleMessage( Message msg ) {
			
			final RadarFragment fragment = fragmentRef.get();
			if ( fragment == null ) {
				return;
			}

			switch ( msg.what ) {
			
			// Sets the sweep's rotation period in ms from the Long that updateSensitivity puts in
			// obj; it has no effect until the layout listener has built the animation.
			case RADAR_REFRESH:
				if ( fragment.sweepAnimation != null ) {
					fragment.sweepAnimation.setDuration((Long)msg.obj);
				}
				break;
				
			case RADAR_STARTED:
				// remove any old blips
				fragment.blipViews = new SparseArray<ImageView>();
				for ( View view : fragment.getBlipViews() ) {
					fragment.blipFrame.removeView(view);
				}
				// The frame must be made visible again because onAnimationEnd hid it when the
				// sweep was last cancelled.
				fragment.sweepFrame.setVisibility(View.VISIBLE);
				if ( fragment.sweepAnimation != null ) {
					fragment.sweepView.startAnimation(fragment.sweepAnimation);
				}
				break;

			case RADAR_STOPPED:
				fragment.blipViews = new SparseArray<ImageView>();
				for ( View view : fragment.getBlipViews() ) {
					fragment.blipFrame.removeView(view);
				}
				if ( fragment.sweepAnimation != null ) {
					// Cancelling the endless sweep makes onAnimationEnd run, which hides the sweep
					// frame; reset returns the animation to its start so RADAR_STARTED can run it
					// again.
					fragment.sweepAnimation.cancel();
					fragment.sweepAnimation.reset();
				}
				break;
				
			case RADAR_BLIP_VISIBLE:
				// add a new blip
				Ghost blip = (Ghost)msg.obj;
				
				final Activity a = fragment.getActivity();
				
				if ( a != null ) {

					// The ghost's speed is used as the distance from the centre, and its heading
					// as the angle in radians for Math.cos and Math.sin in BlipPosition.
					float distance = blip.getSpeed();
					float angle = blip.getHeading();
					int level = blip.getLevel();
					
					ImageView blipView = new ImageView(a);
					
					// Levels 1 to 3 pick yellow, purple and red; any other level stays green.
					int drawable = R.drawable.gr4_blip_green;
					if ( level == 1 ) {
						drawable = R.drawable.gr4_blip_yellow;
					} else if ( level == 2 ) {
						drawable = R.drawable.gr4_blip_purple;
					} else if ( level == 3 ) {
						drawable = R.drawable.gr4_blip_red;
					}
					
					blipView.setImageResource(drawable);
					blipView.setTag("BLIP");
					fragment.blipFrame.addView(blipView);
					blipView.bringToFront();
					BlipPosition pos = fragment.new BlipPosition(distance, angle);
					// With duration 0 and fill-after, the blip appears at once, translated by
					// pos.x and pos.y fractions of the frame from its top-left default place.
					TranslateAnimation anim = new TranslateAnimation( Animation.RELATIVE_TO_PARENT, 0.5F, Animation.RELATIVE_TO_PARENT, pos.x, Animation.RELATIVE_TO_PARENT, 0.5F, Animation.RELATIVE_TO_PARENT, pos.y );
					anim.setDuration(0);
					anim.setFillAfter(true);
					blipView.startAnimation(anim);
					// Keyed by ghost id so that RADAR_BLIP_LOST can find this view.
					fragment.blipViews.put(blip.getGhostId(), blipView);
					
				}
				break;

			case RADAR_BLIP_LOST:
				// remove an old blip
				int ghostId = msg.arg1;

				// The id comes from arg1, which the receiver fills from the blipID extra, or 0
				// when that extra is absent.
				ImageView oldBlipView = fragment.blipViews.get(ghostId);
				fragment.blipFrame.removeView(oldBlipView);
				fragment.blipViews.remove(ghostId);
				break;
				
			case RADAR_RESET:
				// remove any old blips
				fragment.blipViews = new SparseArray<ImageView>();
				for ( View view : fragment.getBlipViews() ) {
					fragment.blipFrame.removeView(view);
				}
				// Reschedules itself, so the reset repeats every minute until onPause removes the
				// pending RADAR_RESET messages.
				Message m = Message.obtain(fragment.handler, RADAR_RESET);
				fragment.handler.sendMessageDelayed(m, 1000 * 60); // restart every minute
				break;

			}
		}
	
	}
	
	/**
	 * Turns a polar position into the blip's top-left corner as fractions of the sweep view size.
	 * It uses the outer fragment's width, height, diagonal and halfBlipSize; width and height are
	 * 0 until the layout listener in onResume has run.
	 */
	final class BlipPosition {
		
		public float x;
		public float y;
		
		// computes animation values based on orientation and layout
		public BlipPosition( float distance, float angle ) {

			// Example: width 1080 and height 1920 with a 120 px blip (half 60, diagonal about
			// 169.7) give radius 540, xOffset 0 and yOffset 420. Distance 0.5 and angle 0 then
			// give xx = 540 + 370.3 * 0.5 = 725.2, then 665.2, so x ≈ 0.616; yy = 960, then 900,
			// so y ≈ 0.469.
			float radius = Math.min(width, height) / 2F;

			float xOffset = (width - Math.min(width, height)) / 2F;
			float yOffset = (height - Math.min(width, height)) / 2F;

			// The circle is centred in the square of side min(width, height). Taking diagonal off
			// the radius means that at distance 1 the whole blip image still lies inside the rim.
			float xx = xOffset + radius + (radius - diagonal) * distance * (float)(Math.cos(angle));
			float yy = yOffset + radius + (radius - diagonal) * distance * (float)(Math.sin(angle));
			
			// Moves from the blip's centre to its top-left corner, since the translation places
			// the view's corner.
			xx += -1 * halfBlipSize;
			yy += -1 * halfBlipSize;
			
			x = xx / width;
			y = yy / height;
			
		}
	}

	private static final String ARG_OVERLAY_ID = "overlayId";

	// handler message codes
	private static final int RADAR_REFRESH = 0;
	private static final int RADAR_STARTED = 1;
	private static final int RADAR_STOPPED = 2;
	private static final int RADAR_BLIP_VISIBLE = 3;
	private static final int RADAR_BLIP_LOST = 4;
	private static final int RADAR_RESET = 5;

	private RadarListener listener;
	private RelativeLayout blipFrame;
	private RelativeLayout sweepFrame;
	private Animation sweepAnimation;
	private ImageView sweepView;
	private boolean active = false;
	/**
	 * Measured size of the sweep view in pixels, set in the layout listener; BlipPosition divides
	 * by these values.
	 */
	private int width = 0;
	private int height = 0;
	private SparseArray<ImageView> blipViews = new SparseArray<ImageView>();
	/**
	 * Half the blip size and the blip's diagonal in pixels, set in onResume from a 40dp blip.
	 */
	private float halfBlipSize;
	private float diagonal;
	
	private Handler handler;

	private Random random = new Random();
	
	/**
	 * Drawable shown over the radar. It comes from the layout attribute in onInflate or from the
	 * newInstance argument in onCreate, and defaults to the console radar image.
	 */
	private int overlayId = 0;

	public static RadarFragment newInstance( int overlayId ) {
		final RadarFragment fragment = new RadarFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_OVERLAY_ID, overlayId);
		fragment.setArguments(args);
		return fragment;
	}

	public RadarFragment() {
		
		// Created here so the handler exists before the receiver or onResume post any message to
		// it.
		handler = new RadarHandler(this);
		
	}

	@Override
	public void onInflate( Activity activity, AttributeSet attrs, Bundle savedInstanceState ) {
		super.onInflate(activity, attrs, savedInstanceState);
		TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.RadarFragment);
		// Index 0 is the first attribute of the RadarFragment styleable; when that attribute is
		// missing, the console radar drawable is used.
		overlayId = a.getResourceId(0, R.drawable.gr4_console_radar);
		a.recycle();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if ( args != null ) {
			// Arguments from newInstance override any value read in onInflate.
			overlayId = args.getInt(ARG_OVERLAY_ID, R.drawable.gr4_console_radar);
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate(R.layout.fragment_radar, container, false);
		ImageView overlay = (ImageView) view.findViewById(R.id.RadarOverlay);
		overlay.setImageResource(overlayId);
		overlay.setOnLongClickListener(this);
		return view;
	}

	@Override
	public void onAttach( Activity activity ) {
		super.onAttach(activity);
		if ( activity instanceof RadarListener ) {
			listener = (RadarListener) activity;
		} else {
			listener = null;
		}
	}

	@Override
	public void onStart() {
		
		Activity activity = getActivity();
		
		// These views are looked up on the activity, so the fragment's layout must already be in
		// the activity's hierarchy; onResume relies on sweepView being set here.
		blipFrame = (RelativeLayout) activity.findViewById(R.id.RadarBlipFrame);
		sweepFrame = (RelativeLayout) activity.findViewById(R.id.RadarSweepFrame);
		sweepView = (ImageView) activity.findViewById(R.id.RadarSweep);

		super.onStart();
	}

	@Override
	public void onResume() {
		
		Activity activity = getActivity();
		
		float scale = getResources().getDisplayMetrics().density;
		// 40dp rounded to pixels: density 3 gives 120 px, half 60, and diagonal sqrt(2 * 120²) ≈
		// 169.7.
		int blipSize = (int) (40 * scale + 0.5F);
		halfBlipSize = blipSize * 0.5F;
		diagonal = (float)Math.sqrt( 2 * blipSize * blipSize );

		ViewTreeObserver observer = sweepView.getViewTreeObserver();
		if ( observer.isAlive() ) {
			observer.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public final void onGlobalLayout() {
					// The listener removes itself on its first call, so the sweep is built once
					// per resume from the first real layout size.
					sweepView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					width = sweepView.getWidth();
					height = sweepView.getHeight();
					sweepAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
					sweepAnimation.setDuration(5000);
					// A repeat count of -1 repeats forever, so the animation only ends when it is
					// cancelled.
					sweepAnimation.setRepeatCount(-1);
					sweepAnimation.setInterpolator(new LinearInterpolator());
					sweepAnimation.setAnimationListener(RadarFragment.this);
					// Sweeps at once only if the radar service is already running; otherwise a
					// later RADAR_STARTED shows the frame and starts the sweep.
					if (RadarManager.getInstance().isServiceRunning()) {
						sweepFrame.setVisibility(View.VISIBLE);
						sweepView.startAnimation(sweepAnimation);
					} else {
						sweepFrame.setVisibility(View.INVISIBLE);
					}
					// Called after sweepAnimation exists so that the RADAR_REFRESH message it
					// posts can set the duration.
					updateSensitivity();
				}
			});
		}

		// The same receiver is registered once per action; the single unregisterReceiver in
		// onPause drops all five registrations.
		activity.registerReceiver(receiver, new IntentFilter("com.obrarix.gr.grlib.BLIP_VISIBLE"));
		activity.registerReceiver(receiver, new IntentFilter("com.obrarix.gr.grlib.BLIP_LOST"));
		activity.registerReceiver(receiver, new IntentFilter("com.obrarix.gr.grlib.RADAR_STARTED"));
		activity.registerReceiver(receiver, new IntentFilter("com.obrarix.gr.grlib.RADAR_STOPPED"));
		activity.registerReceiver(receiver, new IntentFilter("com.obrarix.gr.grlib.SENSITIVITY_CHANGED"));
		
		Message m = Message.obtain(handler, RADAR_RESET);
		handler.sendMessageDelayed(m, 1000 * 60); // start the reset timer
		
		super.onResume();
	}

	@Override
	public void onPause() {
		
		super.onPause();
		
		handler.removeMessages(RADAR_RESET); // stop the reset timer
		Activity activity = getActivity();
		activity.unregisterReceiver(receiver);
		
		// Cancelling also hides the sweep frame through onAnimationEnd.
		if ( sweepAnimation != null ) {
			sweepAnimation.cancel();
			sweepAnimation.reset();
		}

	}

	/**
	 * Maps the first raw sensitivity value to a sweep period and posts it as RADAR_REFRESH: below
	 * 3.3 gives 1000 ms, above 6.6 gives 25000 ms, and anything else gives 10000 ms. With no
	 * settings, the value 5 gives 10000 ms. Any exception, such as from a missing activity, is
	 * swallowed and nothing is sent.
	 */
	public final void updateSensitivity() {
		try {
			SensitivitySettings settings = SensitivitySettings.getInstance(getActivity().getApplication());
			float rawValue = 5F;
			if ( settings == null ) {
				rawValue = 5F;
			} else {
				rawValue = settings.getRawValue(0);
			}

			long duration = 10000;
			if ( rawValue < 3.3 ) {
				duration = 1000;
			} else if ( rawValue > 6.6 ) {
				duration = 25000;
			}
			
			Message m = Message.obtain(handler, RADAR_REFRESH, (Long)duration);
			m.sendToTarget();
			
		} catch (Exception e) {}
	}

    /**
     * Collects the blip children into a new list first, so callers can remove them from blipFrame
     * without upsetting this index loop.
     */
    private List<View> getBlipViews() {
    	List<View> result = new ArrayList<View>();
    	for ( int i = 0; i < blipFrame.getChildCount(); i++ ) {
    		View v = blipFrame.getChildAt(i);
    		if ( v != null && v.getTag() == "BLIP" ) {
    			result.add(v);
    		}
    	}
    	return result; 
    }

    @Override
	public boolean onLongClick( View view ) {
		if ( listener == null ) {
			return false;
		} else {
			listener.onLongPress();
			return true;
		}
	}

	@Override
	public void onAnimationEnd( Animation animation ) {
		sweepFrame.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAnimationRepeat( Animation animation ) {
	}

	@Override
	public void onAnimationStart( Animation animation ) {
	}

	/**
	 * Converts radar broadcasts into handler messages so that RadarHandler applies the radar view
	 * changes in one place; a sensitivity change calls updateSensitivity, which itself posts a
	 * message.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive( Context context, Intent intent ) {
			
			final String action = intent.getAction();
			
			if ( action.equals("com.obrarix.gr.grlib.BLIP_VISIBLE") ) {
				
				// The ghost is read from the blipObject parcelable extra and passed on as msg.obj.
				Ghost blip = intent.getParcelableExtra("blipObject");
				Message m = Message.obtain(handler, RADAR_BLIP_VISIBLE, blip);
				m.sendToTarget();
				
			} else if ( action.equals("com.obrarix.gr.grlib.BLIP_LOST") ) {
				
				final int blipID = intent.getIntExtra("blipID", 0);
				Message m = Message.obtain(handler, RADAR_BLIP_LOST, blipID, 0);
				m.sendToTarget();
				
			} else if ( action.equals("com.obrarix.gr.grlib.RADAR_STARTED") ) {
				
				Message m = Message.obtain(handler, RADAR_STARTED);
				m.sendToTarget();
				
			} else if ( action.equals("com.obrarix.gr.grlib.RADAR_STOPPED") ) {
				
				Message m = Message.obtain(handler, RADAR_STOPPED);
				m.sendToTarget();

			} else if ( action.equals("com.obrarix.gr.grlib.SENSITIVITY_CHANGED") ) {
				
				updateSensitivity();
				
			}
			
		}
	};

}
