// Stand-in for the device's launcher: the start. It runs the SpaceOutLite activity under
// Robolectric through GameHost and plays an input script on it, one step a line (see README), then
// prints the saved preferences. main runs this class through JUnitCore because Robolectric needs
// its sandbox; the script's path comes as the first argument (or -Dscript=).
package com.mironia.host;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		if (args.length > 0 && !args[0].isEmpty()) System.setProperty("script", args[0]);
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("[host] stopped: " + failure.getTrace());
		}
		// The program leaves non-daemon threads (ScoreManager); the session ends here.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception {
		String script = System.getProperty("script", "");
		if (script.isEmpty()) throw new IllegalArgumentException("usage: Start <script file>");
		java.util.List<String> steps = Files.readAllLines(Paths.get(script));
		GameHost host = new GameHost();
		host.realTime = true;
		try {
			for (String step : steps) host.run(step);
		} finally {
			host.printPrefs();
		}
	}
}
