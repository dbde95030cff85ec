/*
 * Does the same for this package's own Projects, which is resolved without an import: launches it
 * on Host's device, idles the main looper, and prints the path of the saved first-screen
 * screenshot.
 */
package com.mivora.scannypaid;

import com.mivora.scanny.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the host does (README); not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScannyPaid {
	@Test
	public void start() throws Exception {
		Host.device();
		Projects projects = Robolectric.buildActivity(Projects.class, Host.launcher()).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("First screen: " + Host.screenshot(projects, "start-scannypaid"));
	}
}
