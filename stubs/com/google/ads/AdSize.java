// Stand-in for the AdMob banner size (an ad service, not rebuilt here).
package com.google.ads;

public class AdSize {
	/**
	 * Only the height is kept; the real BANNER size is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize(50);

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}
