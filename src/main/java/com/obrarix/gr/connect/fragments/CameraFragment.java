package com.obrarix.gr.connect.fragments;

import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.obrarix.gr.connect.R;
import com.obrarix.gr.grlib.RadarManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Camera console. The camera is held only while the console is active (or the torch needs it),
 * and a picture taken with the shutter becomes an image event.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback {
	private Camera camera;
	private SurfaceHolder holder;
	private boolean surfaceReady = false;
	private boolean active = false;
	private boolean torch = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_camera, container, false);
		holder = ((SurfaceView) view.findViewById(R.id.CameraPreview)).getHolder();
		holder.addCallback(this);
		view.findViewById(R.id.CameraBtnShutter).setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A console declared in a layout is shown while it is resumed; the pager's page waits for
		// setActive.
		if (isInLayout()) {
			setActive(true);
		}
	}

	@Override
	public void onPause() {
		torch = false;
		setActive(false);
		super.onPause();
	}

	/**
	 * Opens the camera and runs the preview while true; releases the camera while false, unless
	 * the torch is on.
	 */
	public final void setActive(boolean active) {
		this.active = active;
		if (active) {
			openCamera();
			startPreview();
		} else {
			releaseUnlessNeeded();
		}
	}

	/**
	 * Returns false only where the torch can't be switched on: no camera, or no torch mode.
	 */
	public final boolean setTorch(boolean on) {
		openCamera();
		boolean switched = false;
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			List<String> modes = parameters.getSupportedFlashModes();
			if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
				torch = on;
				switched = true;
			}
		}
		releaseUnlessNeeded();
		return switched || !on;
	}

	private void releaseUnlessNeeded() {
		if (camera != null && !active && !torch) {
			camera.release();
			camera = null;
		}
	}

	private void openCamera() {
		if (camera == null) {
			try {
				camera = Camera.open();
			} catch (RuntimeException e) {
				camera = null;
			}
		}
	}

	private void startPreview() {
		if (camera != null && surfaceReady) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (IOException e) {
				camera.release();
				camera = null;
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (camera != null) {
			camera.takePicture(null, null, this);
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		File file = DrawerLogsFragment.LogCursorAdapter.ViewHolder.createMediaFile(getActivity(), 1);
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			RadarManager.getInstance().onImageTaken(file.getPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The preview stops when a picture is taken.
		startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
