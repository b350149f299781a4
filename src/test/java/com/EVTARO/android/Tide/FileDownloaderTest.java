/*
 * Serves a 5000-byte body from a local HTTP server and downloads it with FileDownloader,
 * collecting every message it posts to a main-looper handler. The test waits for the post-execute
 * message, then checks the message order, the final 100 percent progress, the CRC32 sent with the
 * last message and the bytes written to disk.
 */
package com.EVTARO.android.Tide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	@Test
	public void downloadsUrlToFileWithProgressAndCrc() throws Exception {
		final byte[] body = new byte[5000];
		// Casting i * 7 to byte wraps it, which gives a varied pattern: for example, i = 40 gives
		// 280, which is stored as 24.
		for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
		// Port 0 lets the system pick a free port, and the URL below reads that port back from the
		// server.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/harmonics.tcd", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		final List<Message> msgs = new ArrayList<Message>();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				// Each message is copied because the looper recycles a message once handleMessage
				// returns.
				msgs.add(Message.obtain(m));
			}
		};
		File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "harmonics.tcd");
		String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/harmonics.tcd";
		new FileDownloader(h).execute(url, out.getPath(), "", "1");
		// The download runs off the main thread, so the test idles until the last collected
		// message is the post-execute one.
		TestApp.idleUntil(() -> !msgs.isEmpty() && msgs.get(msgs.size() - 1).what == Global.MSG.MSG_DOWNLOAD_POST_EXECUTE);
		server.stop(0);

		CRC32 crc = new CRC32();
		crc.update(body);
		assertEquals(Global.MSG.MSG_DOWNLOAD_PRE_EXECUTE, msgs.get(0).what);
		assertEquals(1, msgs.get(0).arg1);
		assertEquals(Global.MSG.MSG_DOWNLOAD_PROGRESS, msgs.get(msgs.size() - 2).what);
		assertEquals(100, msgs.get(msgs.size() - 2).arg1);
		// The last message carries the CRC32 of the downloaded bytes as a decimal string.
		assertEquals(Long.toString(crc.getValue()), msgs.get(msgs.size() - 1).obj);
		assertArrayEquals(body, Files.readAllBytes(out.toPath()));
	}
}
