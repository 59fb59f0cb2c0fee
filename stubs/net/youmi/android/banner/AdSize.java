// Stand-in for the ad SDK's banner sizes: only the one the app asks for.
package net.youmi.android.banner;

public enum AdSize {
	FIT_SCREEN
}
