/*
 * Shows app information: the installed version name, refreshed on every resume, plus buttons that
 * open fixed web pages or the bundled HtmlActivity with a chosen page prefix. The action bar gets
 * an Up arrow and the same minimal menu as the other secondary screens. Each layout button click
 * is first passed to the shared ImmersiveManager before buttonClicked acts on the button's id.
 */
package com.obrarix.gr.connect;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obrarix.gr.connect.util.ImmersiveManager;

public class AppInfoActivity extends FragmentActivity {
    private ImmersiveManager helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        // Show the Up button in the action bar.
        if (Build.VERSION.SDK_INT >= 11) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        helper=ImmersiveManager.getInstance(this);
    }

    /**
     * The version is looked up under the package name of a ComponentName built from the
     * application context, which is this app's own package, and shown through the para_version
     * format string.
     */
    @Override
    protected void onResume(){
        String version;
        ComponentName comp;
        TextView textView;

        // The question mark is both the starting value and the value set in the catch, so a lookup
        // that fails leaves the text showing "?".
        version="?";
        try {
            comp = new ComponentName(getApplicationContext(), DashboardActivity.class);
            PackageInfo pinfo = getApplicationContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            version=pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version="?";
        }

        textView=(TextView)findViewById (R.id.AppInfoVersion);
        textView.setText(getResources().getString(R.string.para_version, version));

        // The version text is written before super.onResume, so it is already in place when the
        // activity finishes resuming.
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_minimal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only Up is reported as handled here; settings and help fall through to the superclass,
        // whose result becomes the return value.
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

    /**
     * Every click is reported to the ImmersiveManager first; the view id then picks the action,
     * and ids not listed do nothing beyond that report.
     */
    public void buttonClicked(View view){
        Intent i;
        helper.onButtonClicked();

        switch(view.getId()) {
            case R.id.AppInfoBtnDone:
                finish();
                break;

            // Video guide, FAQ, Help and Support each open a fixed web address with an ACTION_VIEW
            // intent, leaving it to the system to pick the app that handles it.
            case R.id.AppInfoBtnVideoGuide:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://youtu.be/0TvuU6RFa9s"));
                startActivity(i);
                break;

            case R.id.AppInfoBtnFaq:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.vendor.example/faq"));
                startActivity(i);
                break;

            case R.id.AppInfoBtnHelp:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.vendor.example/help/app/"));
                startActivity(i);
                break;

            case R.id.AppInfoBtnSupport:
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.vendor.example/contact"));
                startActivity(i);
                break;

            // Credits and Legal both start HtmlActivity and differ only in the keyFilePrefix extra
            // passed to it, credits or eula.
            case R.id.AppInfoBtnCredits:
                i = new Intent(this, HtmlActivity.class);
                i.putExtra("keyFilePrefix", "credits");
                startActivity(i);
                break;

            case R.id.AppInfoBtnLegal:
                i = new Intent(this, HtmlActivity.class);
                i.putExtra("keyFilePrefix", "eula");
                startActivity(i);
                break;

        }
    }

}
