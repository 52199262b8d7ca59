// Stand-in for the ad SDK's AdSize: no ad service is reached here.
package com.google.android.gms.ads;

public final class AdSize {

	// the standard banner strip, in dp
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
