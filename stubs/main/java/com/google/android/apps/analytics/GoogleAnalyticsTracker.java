// Stand-in for the old Google Analytics SDK's GoogleAnalyticsTracker (no longer served): only the
// members the game calls. Each call prints one line and is recorded in `tracked` for tests.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalyticsTracker {
	/** Every call, in order: "start <id>", "page <path>", "event <c>/<a>/<l>/<v>", "var <i> <name>=<value> (<scope>)", "dispatch". */
	public static final List<String> tracked = new CopyOnWriteArrayList<>();

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void start(String accountId, Context context) {
		record("start " + accountId);
	}

	public void trackPageView(String page) {
		record("page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		record("event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void setCustomVar(int index, String name, String value, int scope) {
		record("var " + index + " " + name + "=" + value + " (" + scope + ")");
	}

	/**
	 * Sends nothing; the real tracker sends its queued hits to Google Analytics.
	 */
	public void dispatch() {
		record("dispatch");
	}

	private static void record(String entry) {
		tracked.add(entry);
		System.out.println("[analytics] " + entry);
	}
}
