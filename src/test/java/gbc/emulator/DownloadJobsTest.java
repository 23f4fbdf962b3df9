/*
 * Checks how openGame fetches a game over HTTP, stores it and reports the outcome through script
 * callbacks. A local server on a free loopback port serves a full 20000-byte ROM at game2.gbc, and
 * at cut.gbc a body that ends early. Setup first asks for storage permission, then registers the
 * callback names: s for start, p for progress, ok for success and no for failure.
 */
package gbc.emulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valranex.download.DownloadMgr;

import gbc.emulator.engine.EmuEngine;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadJobsTest extends AppHarness {
	private HttpServer server;
	/**
	 * Counts requests for game2.gbc, so a second open can be shown to use the stored copy instead
	 * of downloading again.
	 */
	private final AtomicInteger served = new AtomicInteger();
	private String base;

	@Before
	public void serveRom() throws Exception {
		// Port 0 lets the system pick a free port; base is then built from the port it actually
		// got.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game2.gbc", exchange -> {
			served.incrementAndGet();
			exchange.sendResponseHeaders(200, 20000);
			exchange.getResponseBody().write(new byte[20000]);
			exchange.close();
		});
		server.createContext("/cut.gbc", exchange -> {
			// The header promises 20000 bytes but only 5000 are written, so the client sees the
			// body end short of its length.
			exchange.sendResponseHeaders(200, 20000);
			exchange.getResponseBody().write(new byte[5000]);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		JSConnect.requestPermission("cb");
		settle(50);
		JSConnect.setDownloaderCallback("s", "p", "ok", "no");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void openGameDownloadsOnceThenOpensFromStorage() throws Exception {
		JSConnect.openGame("game2", base + "game2.gbc");
		assertNotNull(awaitScript("ok(\"game2\")"));
		assertTrue(scripts().contains("s(\"game2\");"));
		// Each progress script has the form p("...");, so cutting 3 characters from each end
		// leaves URL-encoded JSON; the last "per" value seen must be 100.
		double last = 0;
		for (String s : scripts())
			if (s.startsWith("p("))
				last = new JSONObject(URLDecoder.decode(s.substring(3, s.length() - 3), "UTF-8")).getDouble("per");
		assertEquals(100, last, 0);
		assertEquals(20000, new File(DownloadMgr.instance().getGamePath("game2")).length());
		// The file already exists, so this open must not hit the server; served stays at 1.
		JSConnect.openGame("game2", base + "game2.gbc");
		assertEquals(1, served.get());
		assertEquals("game2", EmuEngine.getROMName());
	}

	@Test
	public void downloadThatCannotStartFails() throws Exception {
		// No context is registered for gone.gbc, so the server answers 404.
		JSConnect.openGame("gone", base + "gone.gbc");
		// Binding port 0 and closing the socket at once gives a port with nothing listening, so
		// the connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		JSConnect.openGame("off", "http://127.0.0.1:" + closed.getLocalPort() + "/off.gbc");
		JSConnect.openGame("cut", base + "cut.gbc");
		assertNotNull(awaitScript("no(\"cut\")"));
		assertTrue(scripts().contains("no(\"gone\");"));
		assertTrue(scripts().contains("no(\"off\");"));
		// A failed download leaves no file behind, even after 5000 bytes of cut.gbc arrived.
		assertFalse(new File(DownloadMgr.instance().getGamePath("gone")).exists());
		assertFalse(new File(DownloadMgr.instance().getGamePath("cut")).exists());
	}

	@Test
	public void idLeavingStorageOrMissingAssetFails() throws Exception {
		// This id would put the file outside the storage folder; the failure callback gets the id
		// URL-encoded as ..%2Fescape.
		JSConnect.openGame("../escape", "games/sample.gbc");
		JSConnect.openGame("lost", "games/none.gbc");
		assertTrue(scripts().contains("no(\"..%2Fescape\");"));
		assertTrue(scripts().contains("no(\"lost\");"));
		assertFalse(new File(DownloadMgr.instance().getFolderStorage() + "../escape.gbc").exists());
		assertFalse(EmuEngine.isOpened());
	}
}
