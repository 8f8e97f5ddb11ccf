/*
 * Offers a list of sensitivity presets. Items 0 to 2 set the shared sensitivity percentage to 0,
 * 0.5 or 1.0, and item 3 opens the advanced settings screen. After any choice, the optional
 * listener is told that the setting changed.
 */
package com.obrarix.gr.connect.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obrarix.gr.connect.AdvSettingsActivity;
import com.obrarix.gr.connect.R;
import com.obrarix.gr.grlib.SensitivitySettings;

public final class SensitivityDialogFragment extends DialogFragment {

	private SensitivityListener listener;
	
	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		final AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
		final SensitivityDialogFragment fragment = this;
		d	.setTitle(R.string.sensitivity_dialog_title)
			.setItems(
				R.array.sensitivity_options,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, final int item) {

						// Obtained with the Application object, not the activity, each time an
						// item is picked.
						final SensitivitySettings ss = SensitivitySettings.getInstance(fragment.getActivity().getApplication());
						
						switch(item) {
						case 0:
							ss.setSensitivityPercentage(0);
							break;
						case 1:
							ss.setSensitivityPercentage(0.5f);
							break;
						case 2:
							ss.setSensitivityPercentage(1.0f);
							break;
						case 3:
							final Intent intent = new Intent(fragment.getActivity(), AdvSettingsActivity.class);
					    	fragment.getActivity().startActivity(intent);
							break;
						}
						// The listener is called for every pick, including item 3, which changes
						// nothing here.
						if (fragment.listener != null) fragment.listener.onSensitivityChanged();
					}
				}
			)
		;
		return d.create();
	}
	
	public final void setListener(final SensitivityListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Implemented by whoever needs to refresh after a choice; it is registered through
	 * setListener.
	 */
	public static interface SensitivityListener {
		public void onSensitivityChanged();
	}
}
