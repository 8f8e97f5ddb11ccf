package com.obrarix.gr.grlib.database;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.obrarix.gr.grlib.R;
import com.obrarix.gr.grlib.RadarManager;
import com.obrarix.gr.grlib.SensitivitySettings;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The GRDataSession class represents a single session in the database. Each one
 * corresponds to a tracking session represented by the associated values and
 * events. This is designed for use with Parcelable so instances can be passed
 * in intents and lists.
 *
 */
public class GRDataSession extends ShareTextFormatter implements Parcelable {

	private int id = -1;
	private String title;
	private String description;
	private long startTime;
	private float scanFrequency;
	private float duplicationThreshold;
	private float refreshRate;
	private float signalTimeout;
	private float trackedGhosts;
	private int eventCount;

	/**
	 * Default public constructor for creating empty session.
	 */
	public GRDataSession() {
		this("", "", -1l, 5f, 5f, 5f, 5f, 5f, 0);
	}

	/**
	 * Public constructor for creating session from a start time and the
	 * sensitivity settings.
	 */
	public GRDataSession(long startTime, SensitivitySettings sensitivity) {
		this("", "", startTime, sensitivity.getRawValue(0), 
				sensitivity.getRawValue(1), 
				sensitivity.getRawValue(2), 
				sensitivity.getRawValue(3), 
				sensitivity.getRawValue(4), 0);
	}

	/**
	 * Public constructor for creating session from specified values.
	 */
	public GRDataSession(String sessionTitle, String sessionDescription,
			long sessionStartTime, float sessionScanFrequency, float sessionDuplicationThreshold,
			float sessionRefreshRate, float sessionSignalTimeout, float sessionTrackedGhosts,
			int sessionEventCount) {
		title = sessionTitle;
		description = sessionDescription;
		startTime = sessionStartTime;
		scanFrequency = sessionScanFrequency;
		duplicationThreshold = sessionDuplicationThreshold;
		refreshRate = sessionRefreshRate;
		signalTimeout = sessionSignalTimeout;
		trackedGhosts = sessionTrackedGhosts;
		eventCount = sessionEventCount;
	}

	/**
	 * Constructor for creating session from parcel value.
	 */
	public GRDataSession(Parcel parcel) {
		id = parcel.readInt();
		title = parcel.readString();
		description = parcel.readString();
		startTime = parcel.readLong();
		scanFrequency = parcel.readFloat();
		duplicationThreshold = parcel.readFloat();
		refreshRate = parcel.readFloat();
		signalTimeout = parcel.readFloat();
		trackedGhosts = parcel.readFloat();
		eventCount = parcel.readInt();
	}

	/**
	 * Returns the session identification.
	 */
	public final int getId() {
		return id;
	}

	/**
	 * Sets the session identification.
	 */
	public final void setId(int sessionId) {
		id = sessionId;
	}

	/**
	 * Returns the title of the session.
	 */
	public final String getTitle() {
		return title;
	}
	
	/**
	 * Sets the title.
	 */
	public final void setTitle(String s) {
		title = s;
	}
	
	/**
	 * Returns the description of the session.
	 */
	public final String getDescription() {
		return description;
	}
	
	/**
	 * Sets the description.
	 */
	public final void setDescription(String s) {
		description = s;
	}
	
	/**
	 * Returns the start time of the session.
	 */
	public final long getStartTime() {
		return startTime;
	}

	/**
	 * Returns the scan frequency of the session.
	 */
	public final float getScanFrequency() {
		return scanFrequency;
	}

	/**
	 * Returns the duplication threshold of the session.
	 */
	public final float getDuplicationThreshold() {
		return duplicationThreshold;
	}

	/**
	 * Returns the refresh rate of the session.
	 */
	public final float getRefreshRate() {
		return refreshRate;
	}

	/**
	 * Returns the signal timeout of the session.
	 */
	public final float getSignalTimeout() {
		return signalTimeout;
	}

	/**
	 * Returns the number of tracked ghosts of the session.
	 */
	public final float getTrackedGhosts() {
		return trackedGhosts;
	}

	/**
	 * Returns the event count of the session.
	 */
	public final int getEventCount() {
		return eventCount;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(id);
		parcel.writeString(title);
		parcel.writeString(description);
		parcel.writeLong(startTime);
		parcel.writeFloat(scanFrequency);
		parcel.writeFloat(duplicationThreshold);
		parcel.writeFloat(refreshRate);
		parcel.writeFloat(signalTimeout);
		parcel.writeFloat(trackedGhosts);
		parcel.writeInt(eventCount);
	}

	public static final Parcelable.Creator<GRDataSession> CREATOR = new Parcelable.Creator<GRDataSession>() {
		public GRDataSession createFromParcel(Parcel in) {
			return new GRDataSession(in);
		}

		public GRDataSession[] newArray(int size) {
			return new GRDataSession[size];
		}
	};

	/**
	 * Formats the events of this session as text.
	 * 
	 * @param context the current context for this object.
	 * @param format the format specified for sending: 0 for HTML, otherwise text.
	 * @param depth the depth of the formatting.
	 * @return the formatted string for the events.
	 */
	private String formatEvents(Context context, int format, int depth) {
		String formatStr;
		RadarManager radarManager = RadarManager.getInstance();
		GRDataManager dataManager = GRDataManager.getInstance(radarManager
				.getApplication());
		List<GRDataEvent> events = dataManager.getEventsForSession(startTime);
		Resources resources = context.getResources();

		int noEventID;
		int oneEventID;
		int multiEventID;
		int detailID;

		switch (format) {
		default:
			noEventID = R.string.no_grevent_text;
			oneEventID = R.string.one_grevent_text;
			multiEventID = R.string.grevents_text;
			detailID = R.string.session_event_text;
			break;

		case 0:
			noEventID = R.string.no_grevent_html;
			oneEventID = R.string.one_grevent_html;
			multiEventID = R.string.grevents_html;
			detailID = R.string.session_event_html;
			break;
		}

		switch (events.size()) {
		case 0:
			formatStr = resources.getString(noEventID);
			break;

		case 1:
			formatStr = resources.getString(oneEventID);
			break;

		default:
			formatStr = resources.getString(multiEventID, events.size());
			break;
		}

		for (GRDataEvent event : events) {
			formatStr += resources.getString(detailID, event.formatSummary(
					context, format, depth));
		}

		return formatStr;
	}

	/**
	 * Formats the GRDataSession as text so it is more readable when sent to a
	 * user.
	 * 
	 * @param context the current context for this object.
	 * @param format the format specified for sending: 0 for HTML, otherwise text.
	 * @param depth the depth of the formatting.
	 * @return the formatted string for the session.
	 */
	@Override
	protected final String formatText(Context context, int format, int depth) {
		Resources resources = context.getResources();

		int titleID;
		int descriptionID;
		int sessionDetailID;
		int formatStyleID;

		switch (format) {
		default:
			titleID = R.string.title_text;
			descriptionID = R.string.description_text;
			sessionDetailID = R.string.session_detail_text;
			formatStyleID = R.string.style_sheet_text;
			break;
		case 0:
			titleID = R.string.title_html;
			descriptionID = R.string.description_html;
			sessionDetailID = R.string.session_detail_html;
			formatStyleID = R.string.style_sheet_html;
			break;
		}

		String titleStr = "";
		if ((title != null) && (title.length() > 0)) {
			titleStr = resources.getString(titleID, title);
		}

		String descriptionStr = "";
		if ((description != null) && (description.length() > 0)) {
			descriptionStr = resources.getString(descriptionID, description);
		}

		return resources.getString(sessionDetailID, resources
				.getString(formatStyleID), DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault())
				.format(new Date(startTime)), titleStr, descriptionStr,
				scanFrequency, duplicationThreshold, refreshRate, signalTimeout, trackedGhosts, this.formatEvents(
						context, format, 2));
	}
}
