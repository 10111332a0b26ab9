/*
 * Robolectric tests that boot the watchdog through its boot broadcast, start the service its
 * request resolves to, advance the main-looper clock and count the restart and stop broadcasts it
 * sends. Static state survives between tests, so it is reset before each one, and every broadcast
 * is followed by an idle so receivers run before the assertions.
 */
package com.zalmevik.android.IgrsWatchDogApp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WatchDogTest
{
	private static final String RESTART = "com.zalmevik.watchdag.SendRestartService";
	private static final String STOP = "com.zalmevik.watchdag.SendStopService";
	private Application app;

	@Before
	public void freshProcess() throws Exception
	{
		// Robolectric keeps static fields between tests; set them as a new process has them.
		setStatic(main_service.class, "mTimer", 1);
		setStatic(main_service.class, "IfActivateTimer", true);
		setStatic(main_service.class, "ServiceFlg", false);
		setStatic(bdReceiver.class, "ifExist", false);
		app = RuntimeEnvironment.getApplication();
	}

	private static void setStatic(Class<?> c, String name, Object value) throws Exception
	{
		// getDeclaredField only sees fields declared on that exact class, so renaming one of these
		// fields makes every test fail with NoSuchFieldException.
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private void send(String action)
	{
		app.sendBroadcast(new Intent(action));
		// Idling for zero runs queued receiver work without moving the clock, so no timer tick
		// fires here.
		idle(0);
	}

	private void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private long sent(String action)
	{
		// Counts every matching broadcast since the test began, so the assertions compare running
		// totals.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
	}

	/** Boots the app and starts the service that the request of bdReceiver resolves to. */
	private ServiceController<? extends main_service> boot() throws Exception
	{
		// Going through bdReceiver's start request, not building main_service directly, makes the
		// test fail if that request stops resolving to the service.
		Intent request = bootRequest();
		Class<? extends main_service> c = Class.forName(resolve(request)).asSubclass(main_service.class);
		return Robolectric.buildService(c, request).create().startCommand(0, 1);
	}

	private Intent bootRequest()
	{
		send(Intent.ACTION_BOOT_COMPLETED);
		return shadowOf(app).getNextStartedService();
	}

	private String resolve(Intent request)
	{
		return app.getPackageManager().resolveService(request, 0).serviceInfo.name;
	}

	private void network(NetworkInfo info)
	{
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		send(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	private static NetworkInfo net(boolean connected)
	{
		return ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void bootStartRequestResolvesToTheService()
	{
		Intent request = bootRequest();
		assertEquals("com.zalmevik.android.igrs.watchdog.MY_SERVICE", request.getAction());
		assertEquals(main_service.class.getName(), resolve(request));
	}

	@Test
	public void restartOnThirdTickThenEveryFourth() throws Exception
	{
		boot();
		// The expected times fit ticks every 3000 ms: nothing at 8999 ms, the first restart at
		// 9000 ms, then four ticks later at 21000 ms.
		idle(8999);
		assertEquals(0, sent(RESTART));
		idle(1);
		assertEquals(1, sent(RESTART));
		idle(11999);
		assertEquals(1, sent(RESTART));
		idle(1);
		assertEquals(2, sent(RESTART));
	}

	@Test
	public void heartbeatClearsCount() throws Exception
	{
		boot();
		// The heartbeat at 6000 ms resets the count, so the next restart is expected four ticks
		// later, at 18000 ms.
		idle(6000);
		send("com.zalmevik.igrs.sendIAmActive");
		idle(11999);
		assertEquals(0, sent(RESTART));
		idle(1);
		assertEquals(1, sent(RESTART));
	}

	@Test
	public void networkDownFreezesCountAndNetworkBackResumesIt() throws Exception
	{
		boot();
		idle(6000);
		network(net(false));
		assertEquals(1, sent(STOP));
		// Sixty seconds would be twenty ticks, so zero restarts shows the count stays frozen while
		// the network is down.
		idle(60000);
		assertEquals(0, sent(RESTART));
		network(net(true));
		assertEquals(1, sent(RESTART));
		idle(3000); // one more tick reaches the count that was frozen at two ticks
		assertEquals(2, sent(RESTART));
		// A null active network is expected to count as down and send a second stop.
		network(null);
		assertEquals(2, sent(STOP));
		idle(60000);
		assertEquals(2, sent(RESTART));
	}

	@Test
	public void networkChangeBeforeBootIsIgnored()
	{
		// No service has been booted yet, so neither broadcast is expected.
		network(null);
		network(net(true));
		assertEquals(0, sent(STOP));
		assertEquals(0, sent(RESTART));
	}

	@Test
	public void statusFollowsServiceAndDestroyStopsTicking() throws Exception
	{
		assertFalse(main_service.myStatus());
		ServiceController<?> service = boot();
		assertTrue(main_service.myStatus());
		// After destroy the status is expected to read false, and a further 60 s must bring no
		// restart.
		service.destroy();
		assertFalse(main_service.myStatus());
		idle(60000);
		assertEquals(0, sent(RESTART));
	}
}
