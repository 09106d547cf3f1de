/*
 * Runs Replication.main in a child JVM pointed at a folder of grid models and at GreenMail's SMTP
 * port. It then checks three results: the JSON tables embedded in the HTML report, the rows stored
 * in the H2 database, and the one mail sent with the report attached. Two variants copy the models
 * with the local grid's version rewritten, to drive the two-digit-version and the 6.x paths of
 * Replication.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Replication.main in a child JVM (it ends in System.exit) as root against the sample grids of
 * stubs/mcs, on the utility node that stubs/setup-utility-node.sh makes, mailing to GreenMail.
 */
public class ReplicationTest {
	/**
	 * A fixed path written by every run; table() and the mail comparison read it only after run()
	 * has returned.
	 */
	private static final String REPORT = "/usr/local/avamar/var/replication_report.html";

	/**
	 * A dynamic port avoids clashes, and the child learns it through -Dmail.smtp.port; each test
	 * gets its own GreenMail, so message counts start at zero.
	 */
	@Rule
	public final GreenMailRule mail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Standard error is merged into standard output, so a failing assertion shows everything the
	 * child printed; a nonzero exit code fails the test.
	 */
	private String run(String mcsDir) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dmail.smtp.port=" + mail.getSmtp().getPort(), "-Dmcs.dir=" + mcsDir,
				"-cp", System.getProperty("java.class.path"), "Replication").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> table(String name) throws Exception {
		String report = new String(Files.readAllBytes(Paths.get(REPORT)), StandardCharsets.UTF_8);
		// Captures the array literal assigned to $scope.<name> in the report script: DOTALL lets
		// it span lines, and the lazy match ends at the first "];".
		Matcher m = Pattern.compile("\\$scope\\." + name + " =\\s*(\\[.*?\\]);", Pattern.DOTALL).matcher(report);
		assertTrue(m.find());
		// Jackson maps JSON whole numbers to Integer and decimals to Double, which is why
		// daysbehind compares equal to 0 and gbsbehind prints as 20.0.
		return new ObjectMapper().readValue(m.group(1), List.class);
	}

	private static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		// Opens the H2 file database Replication left behind; each query returns one text column,
		// and only that first column is kept.
		try (Connection c = DriverManager.getConnection("jdbc:h2:/usr/local/avamar/var/AvCloudH2");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next())
				rows.add(rs.getString(1));
		}
		return rows;
	}

	@Test
	public void pluginDestinationsAreScannedReportedAndMailed() throws Exception {
		run("stubs/mcs");

		List<Map<String, Object>> replicated = table("replicated");
		assertEquals(2, replicated.size());
		Map<String, Object> fs = replicated.get(0);
		// Joining the fields with spaces lets one failed assertion show every differing field at
		// once.
		assertEquals("fileserver01 /clients localhost replica-grid 3 2 3 20.0", fs.get("client") + " " + fs.get("domain")
				+ " " + fs.get("src") + " " + fs.get("dst") + " " + fs.get("backup") + " " + fs.get("replicas") + " "
				+ fs.get("daysbehind") + " " + fs.get("gbsbehind"));
		assertEquals("db01", replicated.get(1).get("client"));
		assertEquals(0, replicated.get(1).get("daysbehind"));
		List<Map<String, Object>> nonreplicated = table("nonreplicated");
		assertEquals(1, nonreplicated.size());
		Map<String, Object> ms = nonreplicated.get(0);
		// the 1999 backup falls outside the date filter
		assertEquals("mailserver02 /clients 2 2026-12-06 5.0", ms.get("client") + " " + ms.get("domain") + " "
				+ ms.get("backup") + " " + ms.get("latest") + " " + ms.get("total"));

		MimeMessage[] messages = mail.getReceivedMessages();
		assertEquals(1, messages.length);
		assertTrue(messages[0].getSubject().startsWith("Replication Report: "));
		assertEquals("grid@localhost", messages[0].getFrom()[0].toString());
		BodyPart attachment = ((MimeMultipart) messages[0].getContent()).getBodyPart(1);
		assertEquals("replication_report.html", attachment.getFileName());
		assertEquals(new String(Files.readAllBytes(Paths.get(REPORT)), StandardCharsets.UTF_8).replace("\r", ""),
				new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replace("\r", ""));

		// backups scan skips /REPLICATE and /MC_SYSTEM, replication scan keeps only /REPLICATE
		assertEquals("[localhost /, localhost /clients, localhost /clients/db, replica-grid /, replica-grid /REPLICATE, "
				+ "replica-grid /REPLICATE/localhost, replica-grid /REPLICATE/localhost/clients, "
				+ "replica-grid /REPLICATE/localhost/clients/db]",
				rows("select g.name || ' ' || d.descr from domains d join grids g on g.id = d.gridid order by 1").toString());
		// The left join with count(b.id) gives 0 for a client without backups, so /MC_BACKUPS is
		// recorded but has no backups.
		assertEquals("[/MC_BACKUPS 0]", rows("select c.descr || ' ' || count(b.id) from clients c left join backups b"
				+ " on b.clientid = c.id where c.descr like '%MC_%' group by c.descr").toString());
		// Only rows of the grid with thisgrid = 'TRUE' are listed; ordering by the first column
		// keeps the expected list stable.
		assertEquals("[db-1 D ddr01.example, fs-1 M Avamar, fs-2 W Avamar, fs-3 DW Avamar, ms-1 D Avamar, ms-2 D Avamar]",
				rows("select backvalue || ' ' || retention || ' ' || server from v_backupbase where gridid ="
						+ " (select id from grids where thisgrid = 'TRUE') order by 1").toString());
		// a backup without an expiration time never expires
		assertEquals("[db-1, ms-1, ms-2]", rows("select backvalue from v_backupbase where expiry is null and gridid ="
				+ " (select id from grids where thisgrid = 'TRUE') order by 1").toString());
	}

	/** the sample models with the local grid's MCS version changed */
	private String models(String version) throws Exception {
		// Both models are copied because mcs.dir names a single folder for every grid. The replace
		// rewrites only the "7.2.1" prefix and keeps what follows, so a version like 7.2.1-32
		// becomes 19.2.1-32.
		for (String grid : new String[] { "localhost.json", "replica-grid.json" }) {
			String model = new String(Files.readAllBytes(Paths.get("stubs/mcs", grid)), StandardCharsets.UTF_8);
			Files.write(new File(folder.getRoot(), grid).toPath(),
					model.replace("\"version\": \"7.2.1", "\"version\": \"" + version).getBytes(StandardCharsets.UTF_8));
		}
		return folder.getRoot().getPath();
	}

	@Test
	public void twoDigitVersionTakesTheDestinationsFromTheGrid() throws Exception {
		String out = run(models("19.2.1"));

		// The printed version keeps the build suffix from the model, which the replace left
		// unchanged.
		assertTrue(out, out.contains("MCS Version         : 19.2.1-32"));
		assertFalse(out, out.contains("Legacy"));
		assertEquals("replica-grid", table("replicated").get(0).get("dst"));
	}

	@Test
	public void legacyDestinationComesFromTheDpnCrontab() throws Exception {
		String out = run(models("6.2.1"));

		// With version 6.2.1 the run must read repl_cron.cfg, still report replica-grid as the
		// destination and send exactly one mail.
		assertTrue(out, out.contains("Processing File     : /usr/local/avamar/etc/repl_cron.cfg"));
		assertEquals("replica-grid", table("replicated").get(0).get("dst"));
		assertEquals(1, mail.getReceivedMessages().length);
	}
}
