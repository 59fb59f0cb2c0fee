/*
 * Main screen: it loads the layout, places an ad banner at the bottom and adds the main fragment
 * on first creation. While the activity is not visible, it shows a status notification that
 * summarises the shared play and save flags. It removes that notification when the activity comes
 * back. onStop and onStart drive this show and cancel pair.
 */
package com.zalvorix.loudspeaker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.zalvorix.loudspeaker.fragment.mainfragment;

import net.youmi.android.AdManager;
import net.youmi.android.banner.AdSize;
import net.youmi.android.banner.AdView;

public class LoudspeakerActivity extends FragmentActivity {

	Notification notification;
	NotificationManager NotManager;
	LAPPlication lapp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loudspeaker_main);
		lapp = (LAPPlication) getApplication();
		
		//有米广告条
		AdManager.getInstance(this).init("YOUR_APP_ID", "YOUR_APP_SECRET", false);
		// 将广告条加入到布局中
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The banner spans the full width and sits at the bottom, on top of the existing content.
		layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		AdView adView = new AdView(this, AdSize.FIT_SCREEN);
		this.addContentView(adView, layoutParams);
		
		// On a restore from saved state, the fragment manager re-adds the old fragment itself, so
		// adding one here as well would duplicate it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new mainfragment()).commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		cancelNotification();
	}

	@Override
	protected void onStop() {
		super.onStop();
		showNotification();
	}

	/**
	 * show the notification
	 */
	public boolean showNotification() {

		// The defaults describe the off states. Each flag that is set in the application switches
		// its line to the matching on text.
		String title = getString(R.string.noplay);
		String text = getString(R.string.norectofile);
		if (lapp.play) {
			title = getString(R.string.play);
		}
		if (lapp.save) {
			text = getString(R.string.rectofile);
		}

		notification = new NotificationCompat.Builder(this)
				.setWhen(System.currentTimeMillis()).setContentTitle(title)
				.setContentText(text)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
				.setSmallIcon(R.drawable.mac).build();
		notification.icon = R.drawable.ic_launcher;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.defaults = Notification.DEFAULT_LIGHTS;

		// Tapping the notification reopens this activity.
		Intent i = new Intent(LoudspeakerActivity.this, LoudspeakerActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		PendingIntent contentIntent = PendingIntent.getActivity(LoudspeakerActivity.this, 0, i, 0);

		notification.contentIntent = contentIntent;

		NotManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The fixed id 0 means each call replaces the earlier notification, and it lets
		// cancelNotification remove it.
		NotManager.notify(0, notification);

		return true;
	}

	public boolean cancelNotification() {
		// Only showNotification sets NotManager, so before the first onStop there is nothing to
		// cancel.
		if (NotManager != null) {
			NotManager.cancel(0);
		}
		return true;
	}
}
