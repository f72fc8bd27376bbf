/*
 * Drives MainActivity under Robolectric, with shadowed location, audio, vibrator and toast
 * services, and checks what the screen, toasts and stored preferences show after each step. Each
 * test first calls a start helper that grants permissions and runs setup. Later helpers feed
 * simulated GPS readings, key presses and main-looper time into that same activity. Settings live
 * in the default SharedPreferences, so tests write them before start, or before a pause and
 * resume, for the activity to pick them up.
 */
package eu.ixsarex.src_speedo_demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;
import java.security.Permission;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Kept so tests can replay lifecycle steps such as pause, resume and destroy on the running
	 * activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	/**
	 * Elapsed milliseconds of the last simulated reading. It starts at zero in each test because
	 * JUnit builds a new instance per test method.
	 */
	private long fixTime;

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Permissions are granted before setup so that creation already sees them; any permission left
	 * out stays ungranted.
	 */
	private void start(String... granted) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Grants the location, audio-settings and vibrate permissions, which are the full set the
	 * permission test expects to be requested.
	 */
	private void start() {
		start(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.MODIFY_AUDIO_SETTINGS,
				Manifest.permission.VIBRATE);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Each reading comes one minute after the last one and has its own latitude, fixTime / 1e7.
	 * Speed goes from km/h to m/s, so 90 becomes 25. idle(0) then runs what the delivery posted
	 * before the caller reads the screen.
	 */
	private void fix(float kmh) {
		fixTime += 60000;
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setElapsedRealtimeNanos(fixTime * 1000000);
		loc.setLatitude(fixTime / 1e7);
		loc.setSpeed(kmh / 3.6f);
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(loc);
		idle(0);
	}

	private AudioManager audio() {
		return (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	private void key(int keyCode) {
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/**
	 * Advances the Robolectric main looper by the given minutes and runs every task due in that
	 * span; zero runs only what is already due.
	 */
	private void idle(int minutes) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	@Test
	public void startShowsMainScreen() {
		start();
		assertEquals("Start", text(R.id.start));
		// The number in parentheses is the coefficient stored under DR: 10.0 when nothing is
		// stored, and 5.0 in the next test.
		assertEquals("0 of 15 (10.0)", text(R.id.vol));
		assertEquals(R.id.radio1, activity.rGroup.getCheckedRadioButtonId());
		assertEquals("Driver", text(R.id.radio1));
		LocationManager lm = activity.getSystemService(LocationManager.class);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(activity));
		// Only after the full teardown must the activity be gone from the location listeners.
		controller.pause().stop().destroy();
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(activity));
	}

	@Test
	public void startShowsStoredCoefficient() {
		prefs().edit().putFloat("DR", 5).commit();
		start();
		assertEquals("0 of 15 (5.0)", text(R.id.vol));
	}

	@Test
	public void asksOnlyForMissingPermissions() {
		start(Manifest.permission.ACCESS_FINE_LOCATION);
		assertArrayEquals(new String[] {Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.VIBRATE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// Answering request code 70 with a granted result must produce the thank-you toast.
		activity.onRequestPermissionsResult(70, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deniedPermissionIgnoresFixes() {
		start();
		activity.onRequestPermissionsResult(70, new String[0], new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Oops you just denied the permission", ShadowToast.getTextOfLatestToast());
		fix(30);
		assertEquals("", text(R.id.spd));
	}

	@Test
	public void trialCountsDownPausesAndEnds() {
		start();
		activity.btnStart.performClick();
		assertEquals("Pause", text(R.id.start));
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// One minute after start the timer reads 00:09:00, so the countdown starts at ten minutes.
		idle(1);
		assertEquals("00:09:00", text(R.id.timer));
		activity.btnStart.performClick();
		assertEquals("Resume", text(R.id.start));
		idle(5);
		assertEquals("00:09:00", text(R.id.timer));
		activity.btnStart.performClick();
		// Five paused minutes leave the timer at 00:09:00. After resuming, ten more minutes use up
		// the remaining nine, and then the button is disabled and shows the ending text.
		idle(10);
		assertEquals("Thank you!", text(R.id.start));
		assertEquals("If you like this program, please buy full version for only €1", text(R.id.timer));
		assertFalse(activity.btnStart.isEnabled());
	}

	@Test
	public void modeSetsThreshold() {
		start();
		activity.findViewById(R.id.radio2).performClick();
		assertEquals("You are fast cyclist", ShadowToast.getTextOfLatestToast());
		// The threshold follows the speed in parentheses: 11.0 km/h for the second mode and 60.0
		// for the first.
		fix(20);
		assertEquals("20.0 (11.0) km/h", text(R.id.spd));
		activity.findViewById(R.id.radio1).performClick();
		assertEquals("You are cool driver", ShadowToast.getTextOfLatestToast());
		fix(20);
		assertEquals("20.0 (60.0) km/h", text(R.id.spd));
	}

	@Test
	public void speedAverageOfLastN() {
		// This sets a window of three readings, so 30, 60 and 90 km/h average to (30 + 60 + 90) /
		// 3 = 60.0. With averaging off, the raw 45 is shown.
		prefs().edit().putString("coeffs", "3").commit();
		start();
		activity.findViewById(R.id.integration).performClick();
		assertEquals("Speed average is on", ShadowToast.getTextOfLatestToast());
		fix(30);
		fix(60);
		fix(90);
		assertEquals("60.0 (60.0) km/h", text(R.id.spd));
		activity.findViewById(R.id.integration).performClick();
		assertEquals("Speed average is off", ShadowToast.getTextOfLatestToast());
		fix(45);
		assertEquals("45.0 (60.0) km/h", text(R.id.spd));
	}

	@Test
	public void volumeFollowsSpeedWhileCounting() {
		start();
		// Before counting starts, 90 km/h leaves music volume at 0. After it starts, 50 km/h,
		// which is under the 60 default threshold, still gives 0, while 95 gives 3 of 15.
		fix(90);
		assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.btnStart.performClick();
		fix(50);
		assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		fix(95);
		assertEquals("3 of 15 (10.0)", text(R.id.vol));
	}

	@Test
	public void volumeKeyLearnsCoefficient() {
		start();
		// Each later key press, together with the volume set and the next 80 km/h reading,
		// rewrites DR: first to 5.0, then to 65536.0. A down press with volume 4 at 100 km/h sets
		// it to 0.0.
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("You press volume button <Up>", ShadowToast.getTextOfLatestToast());
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		fix(80);
		activity.btnStart.performClick();
		key(KeyEvent.KEYCODE_VOLUME_UP);
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
		fix(80);
		assertEquals(5.0, prefs().getFloat("DR", 0), 0.01);
		assertEquals("9 of 15 (5.0)", text(R.id.vol));
		key(KeyEvent.KEYCODE_VOLUME_UP);
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		fix(80);
		assertEquals(65536.0, prefs().getFloat("DR", 0), 0.01);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("You press volume button <Dn>", ShadowToast.getTextOfLatestToast());
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		fix(100);
		assertEquals("4 of 15 (0.0)", text(R.id.vol));
		assertEquals(0.0, prefs().getFloat("DR", 1), 0);
	}

	@Test
	public void providerStateIsShown() {
		start();
		LocationManager lm = activity.getSystemService(LocationManager.class);
		// idle(0) lets each provider change reach the activity before the latest toast is read.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle(0);
		assertEquals("Geo data is turned off ", ShadowToast.getTextOfLatestToast());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		idle(0);
		assertEquals("Geo data is turned on ", ShadowToast.getTextOfLatestToast());
		// 7 lies outside the three LocationProvider constants, so it must show as Unknown.
		int[] states = {LocationProvider.AVAILABLE, LocationProvider.OUT_OF_SERVICE,
				LocationProvider.TEMPORARILY_UNAVAILABLE, 7};
		String[] shown = {"Available", "Out of Service", "Temporary Unavailable", "Unknown"};
		for (int i = 0; i < states.length; i++) {
			activity.onStatusChanged(LocationManager.GPS_PROVIDER, states[i], null);
			assertEquals(shown[i], text(R.id.status));
		}
	}

	@Test
	public void preferencesOpenAndApplyOnResume() {
		start();
		// Menu item 1 opens the settings. The started intent must resolve, so PrefActivity has to
		// be declared for it.
		shadowOf(activity).getOptionsMenu().performIdentifierAction(1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(activity.getPackageManager().resolveActivity(intent, 0));
		PreferenceActivity pref = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
		assertEquals(5, pref.getPreferenceScreen().getPreferenceCount());
		// speed1 becomes the threshold in parentheses, timeout the request interval in ms and
		// range the minimum distance in metres; the pause and resume makes the activity read them.
		prefs().edit().putString("speed1", "50").putString("timeout", "2000").putString("range", "30").commit();
		controller.pause().resume();
		fix(55);
		assertEquals("55.0 (50.0) km/h", text(R.id.spd));
		android.location.LocationRequest request = shadowOf(activity.getSystemService(LocationManager.class))
				.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		assertEquals(2000, request.getIntervalMillis());
		assertEquals(30, request.getMinUpdateDistanceMeters(), 0);
	}

	@Test
	public void averageWindowFollowsCoeffs() {
		start();
		CheckBox average = activity.findViewById(R.id.integration);
		average.performClick();
		// A coeffs value of 0 must uncheck and disable the averaging box. A value of 30 enables it
		// again, after which a single 50 km/h reading shows 2.0.
		prefs().edit().putString("coeffs", "0").commit();
		controller.pause().resume();
		assertFalse(average.isChecked());
		assertFalse(average.isEnabled());
		prefs().edit().putString("coeffs", "30").commit();
		controller.pause().resume();
		average.performClick();
		fix(50);
		assertEquals("2.0 (60.0) km/h", text(R.id.spd));
	}

	@Test
	public void secondBackWithinTwoSecondsExits() {
		start();
		activity.onBackPressed();
		assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// This security manager allows every permission check but turns System.exit into a
		// SecurityException that carries the status, so the exiting back press can be observed
		// without ending the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.onBackPressed();
		} catch (SecurityException expected) {
			assertEquals("exit 1", expected.getMessage());
		} finally {
			// Reset in finally so that later tests run without the exit trap even if the assertion
			// fails.
			System.setSecurityManager(null);
		}
		assertTrue(activity.isFinishing());
	}
}
