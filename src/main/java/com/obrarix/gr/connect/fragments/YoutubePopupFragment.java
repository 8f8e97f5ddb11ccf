/*
 * Builds a three-button alert dialog. The watch button opens a video link with a view intent. The
 * never button stores "hideYoutubePopup" as true in the default shared preferences. Cancel only
 * dismisses the dialog.
 */
package com.obrarix.gr.connect.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.obrarix.gr.connect.R;

/**
 * Offers the video guide, or never showing this offer again ("hideYoutubePopup").
 */
public final class YoutubePopupFragment extends DialogFragment {

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
		d	.setTitle(R.string.youtube_popup_title)
			.setMessage(R.string.youtube_popup_message)
			.setPositiveButton(
				R.string.youtube_popup_watch,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, final int id) {
						// ACTION_VIEW with a web URI lets the system choose an app that can open
						// it.
						final Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse("http://youtu.be/0TvuU6RFa9s"));
						startActivity(i);
					}
				}
			)
			.setNeutralButton(
				R.string.youtube_popup_never,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, final int id) {
						// commit writes the flag before returning; nothing in this class ever sets
						// it back to false.
						PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
							.edit().putBoolean("hideYoutubePopup", true).commit();
					}
				}
			)
			.setNegativeButton(android.R.string.cancel, null)
		;
		return d.create();
	}
}
