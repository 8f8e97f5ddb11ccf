package com.obrarix.gr.connect.util;

/**
 * Receives the rotation steps of a two-finger pinch from PinchZoomHandler.
 */
public interface ZoomListener {
	/**
	 * One step of the pinch, in radians.
	 */
	public boolean onZoom(double radians);

	/**
	 * The pinch has ended.
	 */
	public void onZoomEnd();
}
