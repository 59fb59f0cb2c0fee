// Stand-in for the ad SDK's AdManager: no ad service is reached, so init has nothing to set up.
package net.youmi.android;

import android.content.Context;

public class AdManager {

	private static AdManager instance;

	public static AdManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	public void init(String appId, String appSecret, boolean testMode) {
	}
}
