/*
 * Runs SplashActivity against a local HTTP server that answers its update check with the JSON
 * document updateInfo builds. Each test starts a server on the shared port, builds the splash from
 * a launcher intent, and checks the permission request, the update screen with its buttons, the
 * retries when nothing answers, and the toast when a key is missing. tearDown stops the server and
 * the splash's timer so that the port is free and no timer keeps running into the next test.
 */
package com.sylazo.one.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/**
	 * Used both to grant storage up front and as the permissions answered in the denied case.
	 */
	private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

	/** SplashActivity reads update.url once per class loader, so all tests share this port. */
	private static final int PORT = updatePort();

	private HttpServer server;
	private SplashActivity splash;

	private static int updatePort() {
		// The first call finds a free port by opening and closing a socket on port 0 and records
		// the url; the system property lasts for the JVM, so later calls, and a url set from
		// outside, keep the same port.
		if (System.getProperty("update.url") == null) {
			try (ServerSocket socket = new ServerSocket(0)) {
				System.setProperty("update.url", "http://127.0.0.1:" + socket.getLocalPort() + "/updateInfo.json");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return URI.create(System.getProperty("update.url")).getPort();
	}

	private void serve(String body) throws IOException {
		// A new server binds the same port in every test, which works only because tearDown
		// stopped the previous one; backlog 0 leaves the queue size to the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/updateInfo.json", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The exact length is sent, so the body goes as fixed length and not chunked.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	private static String updateInfo(String newVersion, String forceUpdate) {
		// newVersion is what the tests vary: "1.0" lets the splash go on and "2.0" brings the
		// update screen. forceUpdate is inserted unquoted, as a JSON boolean.
		return "{\"newVersion\":\"" + newVersion + "\",\"newVcode\":1,\"dialogTitle\":\"New look\",\"dialogSubtitle\":\"Faster lists\","
			+ "\"visibleButton\":true,\"textButton\":\"Get it\",\"upLink\":\"https://example.org/optimizer\",\"forceUpdate\":" + forceUpdate + "}";
	}

	private void launch(boolean grantedBefore) {
		if (grantedBefore) {
			// Granted before the activity is built; launch(false) leaves the request for the test
			// to answer.
			shadowOf(TestDevice.context()).grantPermissions(STORAGE);
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	private <T extends View> T view(int id) {
		return splash.findViewById(id);
	}

	private boolean startedMain() {
		Intent next = shadowOf(splash).peekNextStartedActivity();
		// Only peeks, so the intent stays queued; an intent for any other activity gives false.
		return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		TestDevice.stopTimer(splash);
	}

	@Test
	public void launcherAsksStorageAndGoesOnToMainWhenDeniedAndUpToDate() throws IOException {
		serve(updateInfo("1.0", "false"));
		launch(false);
		// The handler is in place once the splash exists; startsWith also accepts nested and
		// anonymous classes of SketchApplication.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith(SketchApplication.class.getName()));
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
		// Takes the permission request's own intent off the queue, so startedMain sees only what
		// the splash starts after the answer.
		shadowOf(splash).getNextStartedActivity();
		// Both denied: the splash still goes on, and since "1.0" is served no update screen holds
		// it back.
		splash.onRequestPermissionsResult(1000, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertTrue(TestDevice.waitFor(this::startedMain, 5000));
	}

	@Test
	public void newerVersionShowsDialogWhoseButtonsOpenLinkAndMain() throws IOException {
		serve(updateInfo("2.0", "false"));
		launch(true);
		assertTrue(TestDevice.waitFor(() -> view(AppResources.ViewIds.l_button).getVisibility() == View.VISIBLE, 5000));
		assertEquals(" • New look", ((TextView) view(AppResources.ViewIds.t_ititle)).getText().toString());
		assertEquals("Faster lists", ((TextView) view(AppResources.ViewIds.t_subtitle)).getText().toString());
		assertEquals("Get it", ((TextView) view(AppResources.ViewIds.b_update)).getText().toString());
		assertFalse(startedMain());

		// The update button opens the link in a viewer and leaves the splash open, whose Skip then
		// starts MainActivity.
		view(AppResources.ViewIds.b_update).performClick();
		Intent view = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/optimizer", view.getDataString());
		assertEquals(View.VISIBLE, view(AppResources.ViewIds.b_skip).getVisibility());
		view(AppResources.ViewIds.b_skip).performClick();
		assertTrue(startedMain());
	}

	@Test
	public void forcedUpdateHidesSkip() throws IOException {
		serve(updateInfo("2.0", "true"));
		launch(true);
		assertTrue(TestDevice.waitFor(() -> view(AppResources.ViewIds.l_button).getVisibility() == View.VISIBLE, 5000));
		assertEquals(View.GONE, view(AppResources.ViewIds.b_skip).getVisibility());
	}

	@Test
	public void unreachableServerIsRetriedEverySecondThenMainOpens() {
		launch(true);
		// No server is started, so the check fails; main must not open within 2.5 s but must
		// within the following 8 s.
		TestDevice.pass(2500);
		assertFalse(startedMain());
		assertTrue(TestDevice.waitFor(this::startedMain, 8000));
	}

	@Test
	public void updateInfoMissingAKeyShowsTheExceptionAsToast() throws IOException {
		// Renaming upLink leaves that key missing; the exception text shows as a toast starting
		// with java.lang.NullPointerException, and the splash starts nothing.
		serve(updateInfo("2.0", "false").replace("\"upLink\"", "\"link\""));
		launch(true);
		assertTrue(TestDevice.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("java.lang.NullPointerException"));
		assertNull(shadowOf(splash).peekNextStartedActivity());
	}
}
