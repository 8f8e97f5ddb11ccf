package com.obrarix.gr.grlib.database;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.obrarix.gr.grlib.LocationTracker;
import com.obrarix.gr.grlib.R;
import com.obrarix.gr.grlib.RadarManager;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A GRDataEvent is a single event in the database. Each one corresponds to a
 * single spoken word, signal, image, or audio file. The kind of the event is
 * given by its type value. This is designed for use with Parcelable so
 * instances can be passed in intents and lists.
 *
 */
public class GRDataEvent extends ShareTextFormatter implements Parcelable {

	private int id = -1;
	private int type;
	private String content;
	private long time;
	private long sessionId;
	private float latitude;
	private float longitude;
	private float heading;
	private float altitude;
	private String note;

	/**
	 * Default constructor with invalid placeholder data.
	 */
	public GRDataEvent() {
		this(-1, "", System.currentTimeMillis(), -1l, -1f, -1f, -1f, -1f, "");
	}

	/**
	 * Basic constructor for requested data.
	 * 
	 * @param eventType
	 *            the type of event.
	 * @param eventContent
	 *            the associated content of the event.
	 * @param eventSession
	 *            the associated session for the event.
	 * @param locationTracker
	 *            the location tracker for the device.
	 */
	public GRDataEvent(int eventType, String eventContent, long eventSession,
			LocationTracker locationTracker) {
		this(eventType, eventContent, System.currentTimeMillis(), eventSession,
				locationTracker.getLatitude(), locationTracker.getLongitude(),
				locationTracker.getBearing(), locationTracker.getAltitude(), "");
	}

	/**
	 * Constructor specifying all data needed for the event.
	 * 
	 * @param eventType
	 *            the type of event.
	 * @param eventContent
	 *            the associated content of the event.
	 * @param eventTime
	 *            the time the event was created.
	 * @param eventSession
	 *            the associated session for the event.
	 * @param eventLatitude
	 *            the latitude of the event (device).
	 * @param eventLongitude
	 *            the longitude of the event (device).
	 * @param eventHeading
	 *            the heading of the event (device).
	 * @param eventAltitude
	 *            the altitude of the event (device).
	 * @param eventNote
	 *            a text comment associated with the event.
	 */
	public GRDataEvent(int eventType, String eventContent, long eventTime,
			long eventSession, float eventLatitude, float eventLongitude,
			float eventHeading, float eventAltitude, String eventNote) {
		type = eventType;
		content = eventContent;
		time = eventTime;
		sessionId = eventSession;
		latitude = eventLatitude;
		longitude = eventLongitude;
		heading = eventHeading;
		altitude = eventAltitude;
		note = eventNote;
	}

	/**
	 * A constructor to create the event from a parceled value.
	 * 
	 * @param parcel
	 *            the parceled event data.
	 */
	public GRDataEvent(Parcel parcel) {
		id = parcel.readInt();
		type = parcel.readInt();
		content = parcel.readString();
		time = parcel.readLong();
		sessionId = parcel.readLong();
		latitude = parcel.readFloat();
		longitude = parcel.readFloat();
		heading = parcel.readFloat();
		altitude = parcel.readFloat();
		note = parcel.readString();
	}

	/**
	 * Returns the id for the event.
	 * 
	 * @return the id for the event.
	 */
	public final int getId() {
		return id;
	}

	/**
	 * Sets the id for the event.
	 * 
	 * @param eventId
	 *            the id for the event.
	 */
	public final void setId(int eventId) {
		id = eventId;
	}

	/**
	 * Returns the type of the event.
	 * 
	 * @return the type of the event.
	 */
	public final int getType() {
		return type;
	}

	/**
	 * Returns the content of the event.
	 * 
	 * @return the content of the event.
	 */
	public final String getContent() {
		return content;
	}

	/**
	 * Returns the time for the event.
	 * 
	 * @return the time for the event.
	 */
	public final long getTime() {
		return time;
	}

	/**
	 * Returns the session id for the event.
	 * 
	 * @return the session id for the event.
	 */
	public final long getSessionId() {
		return sessionId;
	}

	/**
	 * Sets the session id for the event.
	 * 
	 * @param eventSession
	 *            the session id for the event.
	 */
	public final void setSessionId(long eventSession) {
		sessionId = eventSession;
	}

	/**
	 * Returns the latitude for the event.
	 * 
	 * @return the latitude for the event.
	 */
	public final float getLatitude() {
		return latitude;
	}

	/**
	 * Returns the longitude for the event.
	 * 
	 * @return the longitude for the event.
	 */
	public final float getLongitude() {
		return longitude;
	}

	/**
	 * Returns the heading for the event.
	 * 
	 * @return the heading for the event.
	 */
	public final float getHeading() {
		return heading;
	}

	/**
	 * Returns the altitude for the event.
	 * 
	 * @return the altitude for the event.
	 */
	public final float getAltitude() {
		return altitude;
	}

	/**
	 * Returns the note comment for the event.
	 * 
	 * @return the note comment for the event.
	 */
	public final String getNote() {
		return note;
	}

	/**
	 * Sets the note comment for the event.
	 * 
	 * @param eventNote
	 *            the note comment for the event.
	 */
	public final void setNote(String eventNote) {
		note = eventNote;
	}

	/**
	 * Formats the GRDataEvent with a format specified for printing in lists.
	 * 
	 * @param context
	 *            the current context for this object.
	 * @param format
	 *            the format specified for sending: 0 for HTML, otherwise text.
	 * @param depth
	 *            the depth of the formatting: 0 basic, 1 with elapsed time,
	 *            otherwise full.
	 * @return the formatted string for the event.
	 */
	protected final String formatSummary(Context context, int format, int depth) {
		Resources resources = context.getResources();
		String summary;

		int eventElapsedTimeID;
		int eventGPSID;
		int eventNoteID;

		/*
		 * Fetch the correct string resources based on the format type
		 * requested. Currently we support only HTML or TEXT.
		 */
		switch (format) {
		default:
			eventElapsedTimeID = R.string.event_elapsed_time_text;
			eventGPSID = R.string.event_gps_text;
			eventNoteID = R.string.event_note_text;
			break;

		case 0:
			eventElapsedTimeID = R.string.event_elapsed_time_html;
			eventGPSID = R.string.event_gps_html;
			eventNoteID = R.string.event_note_html;
			break;
		}

		/*
		 * Create strings for the event time, duration, latitude, longitude and
		 * note.
		 */
		String timeStr = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				DateFormat.MEDIUM, Locale.getDefault()).format(time);

		String elapsedStr = resources.getString(eventElapsedTimeID,
				DateUtils.formatElapsedTime((time - sessionId) / 1000));

		String gpsStr = "";
		if ((Math.abs(latitude) > 0.1f) && (Math.abs(longitude) > 0.1f)) {
			gpsStr = resources.getString(eventGPSID, latitude, longitude);
		}

		String noteStr = "";
		if ((null != note) && (note.length() > 0)) {
			noteStr = resources.getString(eventNoteID, note);
		}

		/*
		 * Generate the summary based on the event type: 1 spoken word,
		 * 2 signal, 3 image, 4 audio.
		 */
		switch (type) {
		case 1:
			summary = resources.getString(R.string.event_spoken_word, content);
			summary += content;
			break;
			
		case 3:
			summary = resources.getString(R.string.event_image);
			summary += content.subSequence(content.length()-10, content.length()-4);
			break;

		case 4:
			summary = resources.getString(R.string.event_audio);
			summary += content.subSequence(content.length()-10, content.length()-4);
			break;
			
		case 2:
			int strength = PinchZoomHandler.parseFirstInt(content);
			float x = PinchZoomHandler.parseSecondFloat(content);
			float y = PinchZoomHandler.parseThirdFloat(content);
			String signal = "";
			switch (strength) {
			case 0:
				signal = resources.getString(R.string.signal_strength_0);
				break;
			case 1:
				signal = resources.getString(R.string.signal_strength_1);
				break;
			case 2:
				signal = resources.getString(R.string.signal_strength_2);
				break;
			case 3:
				signal = resources.getString(R.string.signal_strength_3);
				break;
			default:
				break;
			}
			if (depth == 0) {
				summary = resources.getString(R.string.para_blip, x, y);
			} else {
				summary = signal + " " + resources.getString(R.string.para_blip, x, y);
			}
			break;

		default:
			summary = resources.getString(R.string.event_unknown);
			break;
		}

		if (depth == 0) {
			return summary;
		} else if (depth == 1) {
			return elapsedStr + " " + summary;
		} else {
			return timeStr + " " + summary + " " + gpsStr + " " + noteStr;
		}
	}

	/**
	 * Formats the GRDataEvent as text so it is more readable when sent to a
	 * user.
	 * 
	 * @param context
	 *            the current context for this object.
	 * @param format
	 *            the format specified for sending: 0 for HTML, otherwise text.
	 * @param depth
	 *            the depth of the formatting.
	 * @return the formatted string for the event.
	 */
	@Override
	protected final String formatText(Context context, int format, int depth) {
		RadarManager radarManager = RadarManager.getInstance();
		GRDataSession dataSession = GRDataManager.getInstance(
				radarManager.getApplication()).getSession(sessionId);
		Resources resources = context.getResources();

		int titleID;
		int descriptionID;
		int eventDetailID;
		int formatStyleID;

		switch (format) {
		default:
			titleID = R.string.title_text;
			descriptionID = R.string.description_text;
			eventDetailID = R.string.event_detail_text;
			formatStyleID = R.string.style_sheet_text;
			break;

		case 0:
			titleID = R.string.title_html;
			descriptionID = R.string.description_html;
			eventDetailID = R.string.event_detail_html;
			formatStyleID = R.string.style_sheet_html;
			break;
		}

		if (dataSession == null) {
			dataSession = new GRDataSession("", "", time, -1f, -1f, -1f, -1f,
					-1f, 0);
		}

		String titleStr = "";
		if ((dataSession.getTitle() != null)
				&& (dataSession.getTitle().length() > 0)) {
			titleStr = resources.getString(titleID, dataSession.getTitle());
		}

		String descriptionStr = "";
		if ((dataSession.getDescription() != null)
				&& (dataSession.getDescription().length() > 0)) {
			descriptionStr = resources.getString(descriptionID,
					dataSession.getDescription());
		}
		
		/*
		 * Audio and image events carry their file as an attachment.
		 */
		String attachment = "";
		if (this.getType() == 4 || this.getType() == 3) {
			attachment = this.getContent();
		}

		return resources.getString(eventDetailID, resources
				.getString(formatStyleID), DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault())
				.format(new Date(dataSession.getStartTime())), titleStr,
				descriptionStr, dataSession.getScanFrequency(), dataSession
						.getDuplicationThreshold(), dataSession.getRefreshRate(), dataSession
						.getSignalTimeout(), dataSession.getTrackedGhosts(), this
						.formatSummary(context, format, 2), attachment);
	}
	
	/**
	 * Formats the GRDataEvent as text for a brief summary.
	 *
	 * @param context the current context for this object.
	 * @param depth the depth of the formatting.
	 *
	 * @return the formatted string for the event.
	 */
	public final String formatBrief(Context context, int depth) {
		return this.formatSummary(context, 1, depth);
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
		parcel.writeInt(type);
		parcel.writeString(content);
		parcel.writeLong(time);
		parcel.writeLong(sessionId);
		parcel.writeFloat(latitude);
		parcel.writeFloat(longitude);
		parcel.writeFloat(heading);
		parcel.writeFloat(altitude);
		parcel.writeString(note);
	}

	public static final Parcelable.Creator<GRDataEvent> CREATOR = new Parcelable.Creator<GRDataEvent>() {
		public GRDataEvent createFromParcel(Parcel in) {
			return new GRDataEvent(in);
		}

		public GRDataEvent[] newArray(int size) {
			return new GRDataEvent[size];
		}
	};

}
