/*
 * Sends screen and connectivity broadcasts and reads which WebAnalyzerService start or stop each
 * one caused. send idles the main looper so the receivers run, then takes the next started and
 * stopped service.
 */
package net.teldalix.dsb.web_protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.teldalix.dsb.TestSupport;
import net.teldalix.dsb.web_protector.antiphishing.AntiphishingController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The screen and connectivity broadcasts stop and start the web analyzer. */
@RunWith(RobolectricTestRunner.class)
public class WebReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadow = shadowOf(app);

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	private String send(Intent intent) {
		app.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
		// Both getNext calls consume what they return, so anything left over from one broadcast
		// would show in the next call's result.
		Intent started = shadow.getNextStartedService(), stopped = shadow.getNextStoppedService();
		return (started == null ? "" : "start " + started.getComponent().getShortClassName())
				+ (stopped == null ? "" : "stop " + stopped.getComponent().getShortClassName());
	}

	@Test
	public void screenAndConnectivityStopAndStartTheAnalyzer() {
		new WebProtectorAPI(app); // registers the SCREEN_OFF receiver
		// One alarm is pending, so the SCREEN_OFF check can see it cancelled.
		AntiphishingController.getInstance(app).scheduleNextWebAnalyzer(3000);
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		assertEquals("stop .web_protector.WebAnalyzerService", send(new Intent(Intent.ACTION_SCREEN_OFF)));
		// Screen off also removes the pending analyzer alarm.
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals("start .web_protector.WebAnalyzerService", send(new Intent(Intent.ACTION_USER_PRESENT)));

		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// A CONNECTED Wi-Fi NetworkInfo in the intent starts the analyzer.
		assertEquals("start .web_protector.WebAnalyzerService", send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected)));
		// EXTRA_NO_CONNECTIVITY set to true stops it.
		assertEquals("stop .web_protector.WebAnalyzerService", send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)));

		// No network: the user's return starts nothing.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("", send(new Intent(Intent.ACTION_USER_PRESENT)));
	}
}
