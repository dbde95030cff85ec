// Stand-in for the AndroidPit licence checker (a licence server, not rebuilt here): no server can be
// reached, so every check is refused.
package de.androidpit.licensing;

import android.content.Context;

public class AndroidPitLicenseChecker {
	public AndroidPitLicenseChecker(Context context, String packageName, String publicKey) {
	}

	public void checkAccess(IAndroidPitLicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public void onDestroy() {
	}
}
