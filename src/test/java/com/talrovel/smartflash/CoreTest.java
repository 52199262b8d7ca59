/*
 * Robolectric tests drive Core through its lifecycle and check the torch, the banner, the wake
 * lock, the sensor listeners, the compass heading, the background colour and the notification.
 * Each test builds a phone with start, which sets the flash feature and adds an accelerometer and
 * a magnetometer before setup. Tests then act through clicks, through sensor events sent with send
 * and pointTo, and through the controller's pause and resume. Core's state is read from its static
 * fields, which is why torchOff releases any camera a test leaves behind.
 */
package com.talrovel.smartflash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreTest {

	// Core keeps the torch in a static field, so no test may leave it on for the next.
	@After
	public void torchOff() {
		// Releasing before nulling keeps the static field from handing a held camera to the next
		// test.
		if (Core.cam != null) {
			Core.cam.release();
			Core.cam = null;
		}
	}

	// Gives the phone a flash (or none) and both sensors, and opens Core as Android would.
	static ActivityController<Core> start(boolean flash) {
		Context context = RuntimeEnvironment.getApplication();
		// The flash feature must be set before setup, because tapWithoutFlashLeavesTorchOff needs
		// a phone without one; both sensors are added so getDefaultSensor finds them when Core
		// registers its listener.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// setup runs create, start, resume and visible, so the controller holds a resumed, shown
		// Core.
		return Robolectric.buildActivity(Core.class).setup();
	}

	private static PowerManager.WakeLock wakelock() throws Exception {
		// The wake lock is private and static, so it is read by reflection with a null receiver.
		Field field = Core.class.getDeclaredField("wakelock");
		field.setAccessible(true);
		return (PowerManager.WakeLock) field.get(null);
	}

	private static void send(int type, float... values) {
		// The event reaches every registered listener, so Core must itself ignore types it does
		// not use.
		shadowOf(Core.sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(type)).setValues(values).build());
	}

	// Reads of the magnetometer for a phone lying flat with its top towards the given heading.
	private static float pointTo(double degrees) {
		double rad = Math.toRadians(degrees);
		// For a flat phone, x = -20·sin and y = 20·cos set the given heading; 270 degrees sends
		// (20, 0, -40).
		send(Sensor.TYPE_MAGNETIC_FIELD, (float) (-20 * Math.sin(rad)), (float) (20 * Math.cos(rad)), -40);
		return Core.compassValues[0];
	}

	private static int backgroundRed() {
		// The bitmap takes the view's laid-out size, which must be nonzero or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(Core.compassView.getWidth(), Core.compassView.getHeight(),
				Bitmap.Config.ARGB_8888);
		Core.compassView.draw(new Canvas(bitmap));
		return Color.red(bitmap.getPixel(0, 0));
	}

	@Test
	public void startShowsCompassAndBannerHoldsWakeLockAndListens() throws Exception {
		Core core = start(true).get();
		LinearLayout compass = core.findViewById(R.id.compass_ll);
		LinearLayout ad = core.findViewById(R.id.ad_layout);
		assertSame(Core.compassView, compass.getChildAt(0));
		assertTrue(ad.getChildAt(0) instanceof AdView);
		assertTrue(wakelock().isHeld());
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD })
			assertTrue(shadowOf(Core.sensorManager).hasListener(core.sensorListener, Core.sensorManager.getDefaultSensor(type)));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, core.getRequestedOrientation());
		DisplayMetrics metrics = new DisplayMetrics();
		core.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Integer division: a screen 320 pixels wide gives 1920 / 7 = 274.
		assertEquals(metrics.widthPixels * 6 / 7, Core.top_tl_width);
		assertEquals(metrics.heightPixels * 6 / 7, Core.top_tl_height);
	}

	@Test
	public void tapsSwitchTorchAndBanner() {
		Core core = start(true).get();
		View compass = core.findViewById(R.id.compass_ll);
		View ad = core.findViewById(R.id.ad_layout);
		compass.performClick();
		Camera cam = Core.cam;
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
		assertTrue(shadowOf(cam).isPreviewing());
		assertEquals(View.GONE, ad.getVisibility());

		compass.performClick();
		// The second tap releases the camera, clears the static field and shows the banner again.
		assertNull(Core.cam);
		assertTrue(shadowOf(cam).isReleased());
		assertEquals(View.VISIBLE, ad.getVisibility());
		// the banner takes its strip again and the compass keeps the rest
		shadowOf(Looper.getMainLooper()).idle();
		// The AdView measures AdSize.BANNER's 50 dp times density, so at density 2 the strip is
		// 100 px.
		assertEquals(Math.round(50 * core.getResources().getDisplayMetrics().density), ad.getHeight());
		assertEquals(((View) compass.getParent()).getHeight() - ad.getHeight(), compass.getHeight());
	}

	@Test
	public void tapWithoutFlashLeavesTorchOff() {
		start(false).get().findViewById(R.id.compass_ll).performClick();
		assertNull(Core.cam);
	}

	@Test
	public void readingsSetHeadingInHalfDegrees() {
		start(true);
		// Gravity along z alone lays the phone flat, so only the magnetometer sets the heading.
		send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
		assertEquals(270f, pointTo(270), 0f);
		// Headings come in half-degree steps: 100.3 lies nearer 100.5 than 100.0.
		assertEquals(100.5f, pointTo(100.3), 0f);

		// a reading of another sensor, or one that getRotationMatrix refuses, leaves the heading
		Core.compassValues[0] = 42;
		send(Sensor.TYPE_LIGHT, 0, 20, -40);
		assertEquals(42f, Core.compassValues[0], 0f);
		// An all-zero gravity makes getRotationMatrix return false, so the next magnetic reading
		// must leave 42.
		send(Sensor.TYPE_ACCELEROMETER, 0, 0, 0);
		assertEquals(42f, pointTo(270), 0f);
	}

	@Test
	public void backgroundBrightensWhileTorchIsOnAndDarkensAfter() {
		View compass = start(true).get().findViewById(R.id.compass_ll);
		// Idling first lays out the compass view so backgroundRed gets a nonzero size.
		shadowOf(Looper.getMainLooper()).idle();
		compass.performClick();
		// Each draw while the torch is on should come out brighter than the one before it.
		int first = backgroundRed();
		int second = backgroundRed();
		assertTrue(second > first);
		compass.performClick();
		assertTrue(backgroundRed() < second);
	}

	@Test
	public void leavingWithTorchOnNotifiesUntilReturn() throws Exception {
		ActivityController<Core> controller = start(true);
		Core core = controller.get();
		NotificationManager nm = (NotificationManager) core.getSystemService(Context.NOTIFICATION_SERVICE);
		core.findViewById(R.id.compass_ll).performClick();
		// Pausing with the torch on posts the notification, releases the wake lock and drops the
		// listener.
		controller.pause();
		Notification notification = shadowOf(nm).getNotification(4097);
		assertEquals("Flash is ON!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Flash is still ON!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(Core.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// Tapping the notification reopens Core, and auto-cancel removes it once tapped.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertFalse(wakelock().isHeld());
		assertFalse(shadowOf(Core.sensorManager).hasListener(core.sensorListener));

		// Resuming clears the notification and takes back the wake lock and both listeners.
		controller.resume();
		assertEquals(0, shadowOf(nm).size());
		assertTrue(wakelock().isHeld());
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD })
			assertTrue(shadowOf(Core.sensorManager).hasListener(core.sensorListener, Core.sensorManager.getDefaultSensor(type)));

		// leaving with the torch off posts nothing
		core.findViewById(R.id.compass_ll).performClick();
		// The tap above turned the torch off, so this pause must post nothing.
		controller.pause();
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void distanceAndRound() {
		assertEquals(111.19, Core.distance(0, 0, 1000000, 0), 0.01);
		// Round with two places must give exactly 3.14, since the tolerance is zero.
		assertEquals(3.14, Core.Round(3.14159, 2), 0);
	}
}
