/*
 * Drives a home-screen widget that shows whether the radar service runs, a start/stop toggle and a
 * list of recent events. Each widget update starts UpdateService, which builds a RemoteViews,
 * pushes it to every instance of this provider and stops itself. onReceive turns the radar
 * started, stopped and log-change broadcasts into a standard widget update, so the widget
 * refreshes whenever one of them arrives.
 */
package com.obrarix.gr.connect.widget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.obrarix.gr.connect.DashboardActivity;
import com.obrarix.gr.connect.R;
import com.obrarix.gr.grlib.GRLibService;
import com.obrarix.gr.grlib.database.GRDataEvent;
import com.obrarix.gr.grlib.database.GRDataManager;

import java.util.List;

public class GRAppWidgetProvider extends AppWidgetProvider{
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds){
		// All view building happens in the service, not in this callback.
		Intent i = new Intent(context,UpdateService.class);
		context.startService(i);	
	}

	/* (non-Javadoc)
	 * @see android.appwidget.AppWidgetProvider#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if ("com.obrarix.gr.grlib.RADAR_STARTED".equals(intent.getAction()) ||
			"com.obrarix.gr.grlib.RADAR_STOPPED".equals(intent.getAction()) ||			
			"com.obrarix.gr.grlib.LOG_CHANGE".equals(intent.getAction())  )
		{
		
			// An explicit update broadcast to this provider with all of its widget ids; when it
			// comes back, super.onReceive dispatches it to onUpdate.
			Intent update = new Intent(context, GRAppWidgetProvider.class);
			update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, 
					  AppWidgetManager.getInstance(context.getApplicationContext()).getAppWidgetIds(
					  new ComponentName(context.getApplicationContext(), GRAppWidgetProvider.class)));
			context.sendBroadcast(update);
		}
		// Always delegated, so standard widget actions, including the rebroadcast above, still
		// reach onUpdate.
		super.onReceive(context, intent);		
	}

	public static class UpdateService extends Service{
		
		@Override
		public void onStart(Intent intent, int startId){
			
			RemoteViews updateViews = new RemoteViews(this.getPackageName(), R.layout.widget_gr);
			
			SharedPreferences prefs = getSharedPreferences("eula",0);		
			boolean eulaAccepted = prefs.getBoolean("eula.accepted.v2",false);
			
			// The notice is hidden only once the flag is set; otherwise it keeps its layout
			// default.
			if (eulaAccepted){
				updateViews.setViewVisibility(R.id.WidgetEulaNotice, View.GONE);
			}
						
			Intent toggleIntent;
			// The running state is judged by whether GRLibService is among the running services,
			// and the toggle then broadcasts STOP_RADAR or START_RADAR to match.
			if (isServiceRunning(UpdateService.this)){
				updateViews.setTextViewText(R.id.WidgetTextState, getResources().getString(R.string.running));
				updateViews.setImageViewResource(R.id.WidgetBtnToggle, android.R.drawable.ic_media_pause);
				
				toggleIntent = new Intent("com.obrarix.gr.grlib.STOP_RADAR");				
			}else{
				updateViews.setTextViewText(R.id.WidgetTextState, getResources().getString(R.string.stopped));
				updateViews.setImageViewResource(R.id.WidgetBtnToggle, android.R.drawable.ic_media_play);
				toggleIntent = new Intent("com.obrarix.gr.grlib.START_RADAR");
			}
			// FLAG_CANCEL_CURRENT replaces the previous pending intent, so a tap sends the action
			// chosen in this pass.
			updateViews.setOnClickPendingIntent(R.id.WidgetBtnToggle, 
					PendingIntent.getBroadcast(UpdateService.this, 0, toggleIntent, PendingIntent.FLAG_CANCEL_CURRENT));
			
			
			this.updateEvents(UpdateService.this,updateViews);
			
			Intent dashboard = new Intent(UpdateService.this,DashboardActivity.class);
			updateViews.setOnClickPendingIntent(R.id.WidgetTextEvents,
					PendingIntent.getActivity(UpdateService.this, 0, dashboard, 0));
			
			// Targets the provider component, so every widget instance receives the same views.
			ComponentName thisWidget = new ComponentName(UpdateService.this, GRAppWidgetProvider.class);
			
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);		
			// Ends the service after one pass unless a newer start request has arrived since.
			stopSelf(startId);
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		/**
		 * Fetches up to 25 recent events and writes one brief line per event into the events view;
		 * an empty list shows the no_readings text instead.
		 */
		private void updateEvents(Context context, RemoteViews updateViews){
			
			String eventText = "";
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			
			boolean wordsOnly = prefs.getBoolean("pref_widget_shows_only_words", false);
			
			// 1 requests word events only, 0 all events
			List<GRDataEvent> events = GRDataManager
										.getInstance(this.getApplication())
										.getRecentEvents(25,wordsOnly ? 1 : 0);
		
			if (events.size() > 0){
				eventText = "";
			}else{
				eventText = context.getResources().getString(R.string.no_readings);				
			}
						
			for (GRDataEvent event : events){
				// When wordsOnly is set, only type 1 events are appended, matching the filter
				// passed to the query.
				if ((wordsOnly && event.getType() == 1) || !wordsOnly){
					eventText += event.formatBrief(context,1) + "\n";
				}				
			}			
			updateViews.setTextViewText(R.id.WidgetTextEvents, eventText);
		}
		
		/**
		 * Scans every running service for the GRLibService class name.
		 */
		private static boolean isServiceRunning(Context ctx){
			ActivityManager am = (ActivityManager)ctx.getApplicationContext().getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
			boolean result = false;
			for (int i=0; i< services.size();i++){				
				if (GRLibService.class.getName().equals(services.get(i).service.getClassName())){
					result = true;
				}
			}			
			return result;						
		}
		
	}
	

	
}
