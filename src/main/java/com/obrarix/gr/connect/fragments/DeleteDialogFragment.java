/*
 * Builds a confirmation dialog that deletes either an event or a session through RadarManager.
 * Both are read from the fragment's arguments. An event takes precedence over a session when both
 * are given. When there are no arguments, or neither object is present, a plain "Error creating
 * window" message with an OK button that does nothing is shown instead.
 */
package com.obrarix.gr.connect.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.grlib.RadarManager;
import com.obrarix.gr.grlib.database.GRDataEvent;
import com.obrarix.gr.grlib.database.GRDataSession;

public final class DeleteDialogFragment extends DialogFragment {

	GRDataSession session;
	GRDataEvent event;

	@Override
	public final Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Built up front so that each early exit can return it.
		final AlertDialog.Builder noCancelErrorDialog = new AlertDialog.Builder(getActivity());
		noCancelErrorDialog
			.setMessage("Error creating window")
			.setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, final int id) {
					}
				}
			)
		;
		
		final Bundle args = this.getArguments();
		if (args == null) {
			return noCancelErrorDialog.create();
		}
		
		// The keys are "grDataEvent" and "grDataSession"; either may be absent, leaving the field
		// null.
		this.event = args.getParcelable("grDataEvent");
		this.session = args.getParcelable("grDataSession");
		
		// Checked before the session, so an event argument wins whenever both are supplied.
		if (event != null) {
			final AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
			d
				.setTitle(R.string.question_delete_event)
				.setMessage(event.getBody(this.getActivity()))
				.setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, final int id) {
							// Deletion happens only on OK; the cancel handler is empty and just
							// lets the dialog close.
							RadarManager.getInstance().deleteEvent(event);
						}
					}
				)
				.setNegativeButton(
					android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, final int id) {
						}
					}
				)
			;
			return d.create();
		}

		if (session != null) {
			final AlertDialog.Builder d = new AlertDialog.Builder(getActivity());
			d
				.setTitle(R.string.question_delete_session)
				.setMessage(session.getBody(this.getActivity()))
				.setPositiveButton(
					android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, final int id) {
							RadarManager.getInstance().deleteSession(session);
						}
					}
				)
				.setNegativeButton(
					android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, final int id) {
						}
					}
				)
			;
			return d.create();
		}
		
		return noCancelErrorDialog.create();
	}
}
