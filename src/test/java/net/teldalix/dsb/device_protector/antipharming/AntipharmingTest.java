/*
 * Robolectric tests for the hosts-file checks: scanDeviceHosts on a clean and an infected file,
 * and restoreDeviceHosts writing the kept lines through a root shell. withHosts builds a fresh API
 * and replaces its private antipharmingHelper by reflection with a subclass. That subclass ignores
 * the location asked for and reads a temporary file, so each API instance sees only the text it
 * was given.
 */
package net.teldalix.dsb.device_protector.antipharming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.teldalix.dsb.TestSupport;
import net.teldalix.dsb.device_protector.DeviceProtectorAPI;
import net.teldalix.dsb.device_protector.DeviceProtectorEventListener;
import net.teldalix.dsb.device_protector.DeviceProtectorTest;
import net.teldalix.dsb.device_protector.properties.CloudPropertiesTest;
import net.teldalix.dsb.stubs.DSBServerStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Hosts file scan and restore. The device's /etc/hosts is never written: the helper reads the
 * hosts files the test makes through its own getHostsFile(path).
 */
@RunWith(RobolectricTestRunner.class)
public class AntipharmingTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Holds a loopback localhost line, a blank line and one entry whose address is not an
	 * exception; the expected report shows that entry with its double space collapsed to one.
	 */
	private static final String INFECTED = "# hosts\n127.0.0.1\tlocalhost\n\n203.0.113.7  bank.example\n";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	/** The device protector, its hosts file being one the test writes with this text. */
	private DeviceProtectorAPI withHosts(String text) throws Exception {
		final File hosts = folder.newFile();
		Files.write(hosts.toPath(), text.getBytes("UTF-8"));
		DeviceProtectorAPI api = new DeviceProtectorAPI(app);
		// Relies on the field name; renaming it in DeviceProtectorAPI makes this throw
		// NoSuchFieldException.
		Field field = DeviceProtectorAPI.class.getDeclaredField("antipharmingHelper");
		field.setAccessible(true);
		field.set(api, new AntipharmingHelper(app) {
			@Override
			public BufferedReader getHostsFile(String location) {
				return super.getHostsFile(hosts.getPath());
			}
		});
		return api;
	}

	@Test
	public void scanCleanAndInfectedHosts() throws Exception {
		app.getSharedPreferences("dsb_preferences", 0).edit().putString("license_key", "LK1").commit();
		final List<Map<String, String>> events = new ArrayList<>();
		DeviceProtectorAPI clean = withHosts("# hosts\n127.0.0.1\t\tlocalhost\n::1  localhost-ipv6 ip6-localhost\n");
		// The listener is set only on the clean instance, yet the infected instance's event is
		// expected to reach it.
		clean.setEventsReportListener(new DeviceProtectorEventListener() {
			@Override public void onScanDeviceStateEvent(Map<String, String> data) {}
			@Override public void onScanHostsEvent(Map<String, String> data) { events.add(data); }
		});
		assertFalse(clean.scanDeviceHosts());
		assertTrue(withHosts(INFECTED).scanDeviceHosts());
		DeviceProtectorTest.drain();
		assertEquals(1, events.size());
		assertEquals("6", events.get(0).get("EVENT_TYPE"));
		assertEquals("203.0.113.7 bank.example", events.get(0).get("DATA"));
		// The one hosts event is also expected to reach the event report endpoint once.
		assertEquals(1, DSBServerStub.shared().requests("/dsbserver/v3/event_report.htm").size());
	}

	@Test
	public void restoreSendsTheCleanLinesToTheRootShell() throws Exception {
		File log = new File(folder.getRoot(), "shell.log"), su = folder.newFile("su");
		// The script appends each line it reads to shell.log and exits 0 on a line equal to exit;
		// IFS= and -r keep leading spaces and backslashes, so the log shows lines exactly as sent.
		Files.write(su.toPath(), ("#!/bin/sh\nwhile IFS= read -r line; do echo \"$line\" >> " + log + "; [ \"$line\" = exit ] && exit 0; done\n").getBytes("UTF-8"));
		assertTrue(su.setExecutable(true));
		// Naming the script as the only root path makes restore use it as its root shell.
		CloudPropertiesTest.storeVerified(app, CloudPropertiesTest.json(su.getPath(), "none", "127.0.0.1", "localhost"));

		withHosts(INFECTED).restoreDeviceHosts();
		// Two shell sessions are expected, each ending in exit: one remounts, and one echoes the
		// kept localhost line while dropping the infected entry. The echoed string spans a line
		// break, so the log shows it across two lines.
		assertEquals("mount -o rw,remount -t yaffs2 /etc/hosts /system\nexit\n echo '127.0.0.1  localhost\n' > /etc/hosts\nexit\n",
				new String(Files.readAllBytes(log.toPath()), "UTF-8"));
	}
}
