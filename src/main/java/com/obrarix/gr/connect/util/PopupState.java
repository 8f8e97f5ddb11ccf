package com.obrarix.gr.connect.util;

/**
 * Process-wide record of whether the dashboard's popup has been offered.
 */
public final class PopupState {
	private static PopupState instance = null;
	private boolean shown = false;

	public static synchronized PopupState getInstance() {
		if (instance == null) {
			instance = new PopupState();
		}
		return instance;
	}

	public final boolean isShown() {
		return shown;
	}

	public final void setShown(boolean shown) {
		this.shown = shown;
	}
}
