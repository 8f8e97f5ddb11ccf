/*
 * Shows the advanced settings screen with an Up arrow in the action bar and the shared minimal
 * menu, whose items open the settings screen or a help page in the browser. Layout buttons call
 * buttonClicked, which first reports the click to the shared ImmersiveManager and then closes the
 * screen when the id is the Done button.
 */
package com.obrarix.gr.connect;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.obrarix.gr.connect.util.ImmersiveManager;

public class AdvSettingsActivity extends FragmentActivity {
	private ImmersiveManager helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adv_settings);
		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		helper=ImmersiveManager.getInstance(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_minimal, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only the Up case marks the item as handled; settings and help leave ret false, so the
		// superclass also sees those items and its answer is what gets returned.
		boolean ret;
		ret=false;
		Intent i;

		switch (item.getItemId()){
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				ret=true;
				break;

			case R.id.menu_settings:
				i = new Intent(this, SettingsActivity.class);
				startActivity(i);
				break;

			case R.id.menu_help:
				i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.vendor.example/help/app/"));
				startActivity(i);
				break;

		}

		if(!ret){
			ret=super.onOptionsItemSelected(item);
		}

		return ret;
	}

	public void buttonClicked(View view){
		helper.onButtonClicked();

		switch(view.getId()) {
			case R.id.AdvSettingsBtnDone:
				finish();
				break;
		}
	}

}
