// Stand-in for the Market licence checker (a licence server, not rebuilt here). Nothing in the app
// creates one; it holds no session to end.
package com.google.android.vending.licensing;

public class LicenseChecker {
	public void onDestroy() {
	}
}
