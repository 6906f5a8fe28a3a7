/*
 * End-to-end tests over loopback UDP: a SipServer on a free port and two DialerService instances,
 * alice and bob, in one Robolectric application, so both providers share one FileTransferStore.
 * Each test drives alice's FileSenderQueue and waits on stored statuses, toasts or received files.
 * Teardown destroys both services, closes the server and resets the store singleton.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.elvalio.itelmobiledialer.data.FileTransferStore;
import com.elvalio.itelmobiledialer.filetransfer.FileSenderQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

import stubs.SipServer;

/** alice sends files to bob through the SIP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DialerServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private SipServer server;
	private ServiceController<DialerService> alice;
	private ServiceController<DialerService> bob;

	@Before
	public void start() throws Exception {
		server = new SipServer(0);
		new Thread(server).start();
		alice = start("alice");
		bob = start("bob");
		// Both REGISTERs must reach the server first, or a MESSAGE to bob gets a 404.
		Wait.until(() -> server.users.size() == 2);
	}

	private ServiceController<DialerService> start(String user) {
		return Robolectric.buildService(DialerService.class, new Intent(context, DialerService.class)
				.putExtra(DialerService.USER_KEY, user)
				.putExtra(DialerService.SIP_SERVER_KEY, "localhost:" + server.socket.getLocalPort()))
				.create().startCommand(0, 1);
	}

	@After
	public void stop() throws Exception {
		alice.destroy();
		bob.destroy();
		server.socket.close();
		// The next test has a new application, and so needs a new store.
		FileTransferStore.getInstance(context).close();
		// getInstance keeps returning the static helper, so the field is cleared by reflection for
		// the next test's context.
		Field store = FileTransferStore.class.getDeclaredField("instance");
		store.setAccessible(true);
		store.set(null, null);
	}

	private FileSenderQueue queue() {
		return alice.get().sipProvider.fileSenderQueue;
	}

	private String file(String name, byte[] content) throws Exception {
		// Source files go in the cache directory; bob writes each received file under getFilesDir,
		// where getFileStreamPath later looks.
		return Files.write(new File(context.getCacheDir(), name).toPath(), content).toString();
	}

	/** alice's transfer statuses. */
	private String statuses() {
		// direction 0 keeps alice's outgoing rows, and group_concat joins their statuses in row
		// order, giving 200,200 for two successes.
		return DatabaseUtils.stringForQuery(FileTransferStore.getInstance(context).getReadableDatabase(),
				"SELECT group_concat(status) FROM transfers WHERE direction = 0", null);
	}

	@Test
	public void queuedFilesArriveWhole() throws Exception {
		// 5000 bytes span several 1024-byte datagrams, four full and one of 904, before the end
		// marker.
		byte[] first = new byte[5000];
		new Random().nextBytes(first);
		queue().queueFileSend("bob", file("first", first));
		// The second status can only come after the thread has moved past the first entry.
		queue().queueFileSend("bob", file("second", new byte[]{2}));
		Wait.until(() -> "200,200".equals(statuses()));
		assertArrayEquals(first, Files.readAllBytes(context.getFileStreamPath("first").toPath()));
		assertArrayEquals(new byte[]{2},
				Files.readAllBytes(context.getFileStreamPath("second").toPath()));
	}

	@Test
	public void unknownRecipientFailsWithTheServersReason() throws Exception {
		// carol never registers, so SipServer answers 404 with a reason that must reach both the
		// row and the toast.
		queue().queueFileSend("carol", file("c", new byte[1]));
		Wait.until(() -> "404".equals(statuses())
				&& "carol is not registered".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void unreadableFileFailsAndCancelsTheReceiver() throws Exception {
		// The offer of /missing still reaches bob, who binds a receiver; only then does alice fail
		// to open the file.
		queue().queueFileSend("bob", "/missing");
		Wait.until(() -> "404".equals(statuses())
				&& "The file could not be sent".equals(ShadowToast.getTextOfLatestToast()));
		Wait.until(() -> bob.get().sipProvider.receivers.values().iterator().next().socket.isClosed());
	}

	@Test
	public void stoppingEndsTheSipAndSenderThreads() throws Exception {
		// Destroying each service stops its SIPProvider; the wait checks that no SIPProvider or
		// FileSenderThread thread is left in the JVM.
		alice.destroy();
		bob.destroy();
		Wait.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
				thread.getName().equals("SIPProvider")
						|| thread.getClass().getSimpleName().equals("FileSenderThread")));
	}
}
