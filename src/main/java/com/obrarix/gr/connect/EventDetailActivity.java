/*
 * Opens one stored event for viewing and note editing. onCreate reads the parcelled event from the
 * intent and fills the note field. On a first creation it also adds a fragment chosen by the
 * event's type code. onPause copies the note text back into that same object and hands it to
 * RadarManager to save. The share action builds its intent from the same object.
 */
package com.obrarix.gr.connect;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.obrarix.gr.connect.fragments.AudioFragment;
import com.obrarix.gr.connect.fragments.BlipFragment;
import com.obrarix.gr.connect.fragments.ImageFragment;
import com.obrarix.gr.connect.fragments.WordFragment;
import com.obrarix.gr.connect.interfaces.EventDisplay;
import com.obrarix.gr.grlib.RadarManager;
import com.obrarix.gr.grlib.database.GRDataEvent;
import com.obrarix.gr.grlib.database.PinchZoomHandler;

/**
 * One event, passed as "grDataEvent": the fragment for its type and its note, kept on leaving.
 * The menu shares it.
 */
public class EventDetailActivity extends FragmentActivity {
	/**
	 * The parcelled copy read from the intent; onPause writes the note into it and saves it, and
	 * the share action sends it.
	 */
	private GRDataEvent event;
	private EditText noteText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_detail);
		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// The extra is required: the next lines call the event without a null check.
		event = getIntent().getParcelableExtra("grDataEvent");
		noteText = (EditText) findViewById(R.id.EventDetailNote);
		noteText.setText(event.getNote());

		// After recreation the fragment manager restores the fragment, which keeps its event.
		if (savedInstanceState == null) {
			Fragment fragment = null;
			// Codes 1 to 4 pick the word, blip, image or audio fragment; any other code leaves the
			// frame empty, since nothing is added while fragment stays null.
			switch (event.getType()) {
				case 1:
					fragment = new WordFragment();
					break;
				case 2:
					fragment = new BlipFragment();
					break;
				case 3:
					fragment = new ImageFragment();
					break;
				case 4:
					fragment = new AudioFragment();
					break;
			}
			if (fragment != null) {
				((EventDisplay) fragment).setEvent(event);
				getSupportFragmentManager().beginTransaction().add(R.id.EventDetailFrame, fragment).commit();
			}
		}
	}

	@Override
	protected void onPause() {
		// Runs whenever the screen loses focus, rotation included, so typed text reaches the store
		// before the activity can be destroyed.
		event.setNote(noteText.getText().toString());
		RadarManager.getInstance().saveEvent(event);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				return true;

			case R.id.menu_share:
				// The event is shared as it stands, and onPause is the only place the note field
				// is copied into it.
				startActivity(PinchZoomHandler.createShareIntent(this, event, "", ""));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
