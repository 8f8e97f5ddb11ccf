package com.obrarix.gr.connect;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.obrarix.gr.grlib.RadarManager;
import com.obrarix.gr.grlib.database.GRDataManager;
import com.obrarix.gr.grlib.database.GRDataSession;
import com.obrarix.gr.grlib.database.PinchZoomHandler;

/**
 * One session, passed as "grDataSession": its title and description, kept on leaving, and the
 * list of its events. The menu shares it.
 */
public class SessionDetailActivity extends FragmentActivity {
	private GRDataSession session;
	private EditText titleText;
	private EditText descriptionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_detail);
		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		session = getIntent().getParcelableExtra("grDataSession");
		titleText = (EditText) findViewById(R.id.SessionDetailTitle);
		descriptionText = (EditText) findViewById(R.id.SessionDetailDescription);
		titleText.setText(session.getTitle());
		descriptionText.setText(session.getDescription());
	}

	@Override
	protected void onPause() {
		saveSession();
		super.onPause();
	}

	private void saveSession() {
		// The stored row is read again, so that the events counted since the screen opened stay.
		session = GRDataManager.getInstance(getApplication()).getSession(session.getStartTime());
		session.setTitle(titleText.getText().toString());
		session.setDescription(descriptionText.getText().toString());
		RadarManager.getInstance().saveSession(session);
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
				saveSession();
				startActivity(PinchZoomHandler.createShareIntent(this, session, "", ""));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
