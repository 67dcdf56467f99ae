/*
 * Public fields are read and written directly. The fixed serialVersionUID keeps a stored copy
 * readable while the fields stay compatible.
 */
package com.norvavo.android.messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A problem report or feedback, shared between the client and FeedbackActivity through
 * InterprocessPreferences. It is sent to the QA server once ready is set.
 */
public class Report implements Serializable {

	private static final long serialVersionUID = 1L;

	public String description;
	public List<String> screenshots = new ArrayList<String>();
	public List<String> overlays = new ArrayList<String>();
	public int rating;
	/**
	 * QaClient sends only reports with this set.
	 */
	public boolean ready;
}
