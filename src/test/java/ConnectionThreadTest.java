/*
 * Runs ConnectionThread in a separate java process with host, user, password, thread count, 500
 * and port 8989 as arguments, then checks its standard output. With the right password each thread
 * must print an active session count and a disconnect line; with a wrong password only an error
 * line may appear and no session count.
 */
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * ConnectionThread.main in a child JVM against the vCenter stand-in that
 * stubs/setup-utility-node.sh starts on 127.0.0.1:8989, trusting its certificate.
 */
public class ConnectionThreadTest {

	/**
	 * Only standard output is read, since standard error is not redirected, and the exit code from
	 * waitFor is ignored, so failures show up only through the printed text.
	 */
	private static String check(String password, String threads) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djavax.net.ssl.trustStore=/usr/local/vcsim/truststore.jks", "-cp", System.getProperty("java.class.path"),
				"ConnectionThread", "127.0.0.1", "vcuser", password, threads, "500", "8989").start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	@Test
	public void eachThreadLogsInCountsSessionsAndLogsOut() throws Exception {
		String out = check("vcpass1", "2");
		for (int n = 1; n <= 2; n++) {
			assertTrue(out, Pattern.compile("Thread : " + n + " +VC: 127.0.0.1 +Active Sessions :\\d+ ").matcher(out).find());
			assertTrue(out, out.contains("Disconnecting                      : Thread : " + n + " - "));
		}

		out = check("wrong", "1");
		assertTrue(out, out.startsWith("Error                              : "));
		assertTrue(out, !out.contains("Active Sessions"));
	}
}
