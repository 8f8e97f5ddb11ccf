package com.obrarix.gr.connect.interfaces;

import com.obrarix.gr.grlib.database.GRDataEvent;

/**
 * A fragment that shows one event, handed to it before it is added.
 */
public interface EventDisplay {
	public void setEvent(GRDataEvent event);
}
