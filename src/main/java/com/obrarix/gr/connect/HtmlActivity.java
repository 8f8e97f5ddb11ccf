package com.obrarix.gr.connect;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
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
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
