// Stand-in for the AndroidPit licence callback (a licence server, not rebuilt here).
package de.androidpit.licensing;

public interface IAndroidPitLicenseCheckerCallback {
	void allow();

	void dontAllow();

	void applicationError(AndroidPitLicenseCheckCode code);
}
