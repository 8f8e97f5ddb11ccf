package com.obrarix.gr.connect;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The radar console full screen, opened by a long press on the dashboard's radar.
 */
public class FullscreenRadarActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_radar);
	}
}
