/*
 * Core is one portrait screen that works as both a flashlight and a compass. The sensor listener
 * combines accelerometer and magnetometer readings into a heading, stores it in compassValues and
 * invalidates CompassView. CompassView then paints a background that fades with the flash state,
 * the dial, and a needle turned by that heading. Tapping the compass area switches the camera
 * torch, and cam being non-null marks the flash as on. Across the lifecycle, onPause releases the
 * wake lock, stops the sensors and posts a notification if the torch is still lit, and onResume
 * undoes each of these. All shared state lives in static fields.
 */
package com.talrovel.smartflash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class Core extends Activity {

	public static AlertDialog queryDialog;
	public static Dialog add_location_dl;

	public static int current_valid_latE6 = -1;
	public static int current_valid_lngE6 = -1;

	public static int network_current_valid_latE6 = -1;
	public static int network_current_valid_lngE6 = -1;

	private static PowerManager.WakeLock wakelock;

	public static String databaseDirPath;
	public static String settingDirPath;
	public static int top_tl_height;
	public static int top_tl_width;

	public static NotificationManager this_nm;

	public static Context mContext;
	public static CompassView compassView;

	public static Bitmap compass_bitmap;
	public static Bitmap needle_bitmap;

	public static SensorManager sensorManager;

	/**
	 * getOrientation fills this array, then each update replaces element 0 with the heading in
	 * degrees, from 0 to 359.5, which onDraw reads.
	 */
	public static float compassValues[] = new float[3];
	/**
	 * Each sensor event overwrites only its own array, so every rotation matrix pairs the newest
	 * reading of one sensor with the last known reading of the other.
	 */
	private static float mGravs[] = new float[3];
	private static float mGeoMags[] = new float[3];
	private static float mRotationM[] = new float[9];
	private static float mRemapedRotationM[] = new float[9];

	private static AdView adView;
	private static LinearLayout ad_layout;
	private static AdRequest adRequest;

	/**
	 * flashLightOn sets this and flashLightOff clears it. The tap handler, the background fade and
	 * the pause notification all treat non-null as "torch on".
	 */
	public static Camera cam;

	private static int compassScale = 2;

	public static int showPointedPlace = 0;
	public static boolean pointedValid = false;

	private static ImageButton flash_button;
	private static LinearLayout compass_ll;

	private static long adsTime = -1;

	public static final String approxOption1000 = "Within 100 kilometer (60 miles)";
	public static final String approxOption2000 = "Within 200 kilometer (120 miles)";
	public static final String approxOption500 = "Within 50 kilometer (30 miles)";
	public static final String approxOption10 = "Within 1 kilometer (0.6 miles)";
	public static final String approxOption100 = "Within 10 kilometer (6 miles)";
	public static final String approxOption05 = "Within 0.5 kilometer (0.3 miles)";
	public static final String approxOption01 = "Within 0.1 kilometer (0.06 miles)";
	public static final String approxOption50 = "Within 5 kilometer (3 miles)";

	// Great-circle distance in kilometers between two points given in microdegrees
	public static double distance(int latE61, int lngE61, int latE62, int lngE62)
	{
		// Inputs are in microdegrees, so 45500000 becomes 45.5 degrees.
		double lat1 = latE61 / 1e6;
		double lon1 = lngE61 / 1e6;
		double lat2 = latE62 / 1e6;
		double lon2 = lngE62 / 1e6;

		double theta = lon1 - lon2;
		// Spherical law of cosines: this is the cosine of the central angle between the two
		// points.
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
				* Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		// Converts the angle to nautical miles (60 per degree), then statute miles, then
		// kilometres. For two points one degree of latitude apart: 1 degree, then 69.09 miles,
		// then about 111.19 km.
		dist = dist * 60 * 1.1515;
		dist = dist * 1.609344;
		return (dist);
	}

	public static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	public static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	public static double Round(double Rval, int Rpl) {
		// Round(3.14159, 2) gives p = 100, round(314.159) = 314, and the result is 3.14.
		double p = Math.pow(10, Rpl);
		return Math.round(Rval * p) / p;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Stored statically so onPause can reach the context when it builds the notification.
		mContext = this;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// banner ad

		ad_layout = findViewById(R.id.ad_layout);
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		// Create an ad request.
		adRequest = new AdRequest.Builder()
				.build();

		adView.loadAd(adRequest);
		ad_layout.addView(adView);

		// wake lock
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// The lock is static, so it is created once and reused by later instances of this
		// activity. Its flags keep the full screen on and wake it when acquired.
		if (wakelock == null)
			wakelock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE
					| PowerManager.FULL_WAKE_LOCK, "SmartFlash");

		// The isHeld check matters because wake locks are reference counted by default, and a
		// second acquire would need a second release.
		if (wakelock != null && !wakelock.isHeld()) {
			wakelock.acquire();
		}

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		compass_ll = findViewById(R.id.compass_ll);
		compassView = new CompassView(this);
		compass_ll.addView(compassView);
		// Both bitmaps are decoded once here and reused on every redraw in onDraw.
		needle_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compassa_1);
		compass_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compassa);
		compass_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tap toggles on whether a camera is currently held.
				if (cam == null)
					flashLightOn();
				else
					flashLightOff();
			}
		});

		// Both sensors feed the same listener, which tells their events apart by sensor type.
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Integer arithmetic truncates: a 1080-pixel width gives 6480 / 7 = 925.
		top_tl_width = metrics.widthPixels * 6 / 7;
		top_tl_height = metrics.heightPixels * 6 / 7;

	}

	public void flashLightOn() {

		try {
			// Without a flash feature nothing is opened, so cam stays null and the next tap simply
			// tries again.
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
				cam = Camera.open();
				Camera.Parameters p = cam.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				cam.setParameters(p);
				cam.startPreview();
				// The banner stays hidden while the torch is lit, and flashLightOff shows it
				// again.
				if (ad_layout != null)
					ad_layout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// A camera that opened but would not light stays off and is not held.
			if (cam != null) {
				cam.release();
				cam = null;
			}
		}
	}

	public void flashLightOff() {

		try {
			if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {

				// Releasing and nulling cam lets the next tap reopen the camera. Any exception
				// here is ignored and cam keeps its current value.
				cam.stopPreview();
				cam.release();
				cam = null;
				if (ad_layout != null)
					ad_layout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The lock is released here and reacquired in onResume, so the screen is held on only
		// while the activity is in front.
		if (wakelock != null && wakelock.isHeld())
			wakelock.release();

		// The needle is not seen in the background, so the sensors stop until onResume.
		sensorManager.unregisterListener(sensorListener);

		// The notification is posted only when the torch is left lit as the activity leaves the
		// foreground.
		if (cam != null) {
			this_nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// A fixed id means repeated pauses replace one notification instead of stacking new
			// ones; onResume clears it with cancelAll.
			int id = 4097;

			Notification notify = new Notification(R.drawable.app_icon, "", System.currentTimeMillis());
			notify.icon = R.drawable.app_icon;
			notify.when = System.currentTimeMillis();
			notify.number = 1;
			// Auto-cancel removes the notification when tapped, and the pending intent reopens
			// Core.
			notify.flags |= Notification.FLAG_AUTO_CANCEL;

			Intent intent = new Intent(mContext, Core.class);
			String title = "Flash is ON!";
			String content = "Flash is still ON!";

			notify.setLatestEventInfo(mContext, title, content,
					PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
			// The LED colour is in ARGB, blinking 5000 ms on and 1000 ms off.
			notify.ledARGB = 0xee11ee11;
			notify.ledOnMS = 5000;
			notify.ledOffMS = 1000;

			notify.flags |= Notification.FLAG_SHOW_LIGHTS;
			this_nm.notify(id, notify);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (wakelock != null && !wakelock.isHeld())
			wakelock.acquire();
		// Registering a listener again for the same sensor changes nothing, so the first resume
		// after onCreate is harmless.
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		// this_nm is set only after a pause with the torch lit, so it can still be null here.
		if (this_nm != null) {
			this_nm.cancelAll();
		}
	}

	public class CompassView extends View {

		private Path lPath;
		private Path rPath;
		private RectF rect;
		private Paint backPaint;
		private int color;

		public CompassView(Context context) {
			super(context);
			lPath = new Path();
			rPath = new Path();
			rect = new RectF();
			backPaint = new Paint();

			// The background starts at mid grey; onDraw then moves it toward 0 or 255.
			color = 128; // darkest => 0

			lPath.moveTo(0, -30);
			lPath.lineTo(-13, 35);
			lPath.lineTo(0, 30);
			lPath.close();

			rPath.moveTo(0, -30);
			rPath.lineTo(13, 35);
			rPath.lineTo(0, 30);
			rPath.close();
		}

		@Override
		protected void onDraw(Canvas canvas) {

			int h = canvas.getHeight();
			int w = canvas.getWidth();

			int cx = w / 2;
			int cy = h / 2;

			rect.left = 0;
			rect.top = 0;
			rect.bottom = canvas.getHeight();
			rect.right = canvas.getWidth();

			// Fade the background towards white while the flash is on, towards black otherwise
			if (cam == null && color > 0) {
				color -= 20;
				if (color < 0)
					color = 0;
			} else if (cam != null && color < 255) {
				color += 20;
				if (color > 255)
					color = 255;
			}
			backPaint.setARGB(255, color, color, color);
			canvas.drawRect(rect, backPaint);

			// With the origin at the view centre, the dial, the needle and the rotation all centre
			// on 0,0.
			canvas.translate(cx, cy);
			// From here on, w is the shorter side of the canvas.
			if (h < w) {
				w = h;
			}
			float ni_height, ni_width, co_width;
			// If the needle is taller than the shorter side, both bitmaps shrink by the same
			// factor. For example, with an 800-pixel needle and w = 400 the factor is 2, so a
			// 1000-pixel dial is drawn 500 wide.
			if (needle_bitmap.getHeight() < w) {
				ni_height = needle_bitmap.getHeight();
				ni_width = needle_bitmap.getWidth();
				co_width = compass_bitmap.getWidth();
			} else {
				ni_height = w;
				ni_width = needle_bitmap.getWidth() / ((float) needle_bitmap.getHeight() / w);

				co_width = compass_bitmap.getWidth() / ((float) needle_bitmap.getHeight() / w);
			}

			// The dial is drawn as a square whose side is the scaled compass width.
			rect.left = -co_width / 2f;
			rect.right = co_width / 2f;
			rect.top = -co_width / 2f;
			rect.bottom = co_width / 2f;
			canvas.drawBitmap(compass_bitmap, null, rect, null);

			if (compassValues != null) {
				// The dial was already drawn, so only the needle turns. Rotating by the negative
				// heading, in degrees as canvas.rotate expects, makes it counter the device's
				// turn.
				canvas.rotate(-compassValues[0], 0, 0);
			}
			rect.left = -ni_width / 2f;
			rect.right = ni_width / 2f;
			rect.top = -ni_height / 2f;
			rect.bottom = ni_height / 2f;
			canvas.drawBitmap(needle_bitmap, null, rect, null);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}
	}

	public final SensorEventListener sensorListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		public void onSensorChanged(SensorEvent event) {
			// Events are sorted by sensor type; the recompute below runs only for the two known
			// types.
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				System.arraycopy(event.values, 0, mGravs, 0, 3);
				break;

			case Sensor.TYPE_MAGNETIC_FIELD:
				for (int i = 0; i < 3; i++)
					mGeoMags[i] = event.values[i];
				break;

			default:
				return;
			}

			// getRotationMatrix returns false when it cannot form a matrix, such as in free fall.
			// In that case the heading and the view keep their last values.
			if (SensorManager.getRotationMatrix(mRotationM, null, mGravs, mGeoMags)) {
				SensorManager.getOrientation(mRotationM, compassValues);

				// heading in degrees, rounded to half a degree and kept within 0..360
				float degrees = Math.round(Math.toDegrees(compassValues[0]) * 2) / 2f;

				// getOrientation's azimuth can be negative: -90 becomes 270, while 180 stays 180.
				degrees = (degrees + 360) % 360;
				compassValues[0] = degrees;

				// invalidate only schedules onDraw on the view, and it is skipped while no view
				// exists.
				if (Core.compassView != null)
					Core.compassView.invalidate();

			}
		}

	};

}
