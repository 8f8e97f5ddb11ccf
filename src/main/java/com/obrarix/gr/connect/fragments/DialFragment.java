package com.obrarix.gr.connect.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrarix.gr.connect.R;

/**
 * The dial that a pinch turns. Angles are in radians; at rest the dial sits on one of its twelve
 * notches.
 */
public class DialFragment extends Fragment {
	private static final double NOTCH = Math.PI / 6;
	private ImageView dial;
	private double angle = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dial, container, false);
		dial = (ImageView) view.findViewById(R.id.DialImage);
		return view;
	}

	public final void rotateBy(float radians) {
		angle += radians;
		dial.setRotation((float) Math.toDegrees(angle));
	}

	public final void settleDial() {
		angle = Math.round(angle / NOTCH) * NOTCH;
		dial.setRotation((float) Math.toDegrees(angle));
	}
}
