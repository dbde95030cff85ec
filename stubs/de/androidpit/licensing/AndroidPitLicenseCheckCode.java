// Stand-in for the AndroidPit licence result codes (a licence server, not rebuilt here).
package de.androidpit.licensing;

public enum AndroidPitLicenseCheckCode {
	ERROR_NOT_AUTHENTICATED,
	NOT_LICENSED
}
