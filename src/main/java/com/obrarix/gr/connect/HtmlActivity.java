package com.obrarix.gr.connect;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Shows the asset page named by the "keyFilePrefix" extra ("credits" or "eula").
 */
public class HtmlActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html);
		// Show the Up button in the action bar.
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// The page is the asset named by the extra, for example "credits" gives credits.html.
		WebView webView = (WebView) findViewById(R.id.HtmlWebView);
		webView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("keyFilePrefix") + ".html");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_minimal, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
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
}
