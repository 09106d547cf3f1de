/*
 * Starts Documentation's server on a free port in a daemon thread, polls until it answers, then
 * expects status 200 and the report heading in the page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Documentation copies its page to /home/admin (made by stubs/setup-utility-node.sh) and serves it. */
public class DocumentationTest {

	@Test
	public void servesThePage() throws Exception {
		final Documentation doc = new Documentation();
		final int port;
		// Port 0 makes the OS pick a free port; the socket closes before runServer binds it, so
		// the number is only known to have been free a moment ago.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread server = new Thread() {
			public void run() {
				try {
					doc.runServer(port);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		server.setDaemon(true);
		server.start();

		HttpURLConnection http = null;
		// runServer starts asynchronously, so each failed connection waits 100 ms and retries;
		// when i reaches 51, the 52nd failure, the IOException is rethrown, giving about five
		// seconds overall.
		for (int i = 0; http == null; i++) {
			try {
				http = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
				http.getResponseCode();
			} catch (IOException e) {
				http = null;
				if (i > 50)
					throw e;
				Thread.sleep(100);
			}
		}
		assertEquals(200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page, page.contains("<h2>Replication report</h2>"));
		}
	}
}
