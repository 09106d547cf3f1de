/*
 * Before each test, starts an embedded FTP server on a free port with one user whose home is a
 * temporary folder, then logs a passive-mode client in; stop() disconnects it and stops the server
 * after the test. The tests check that FTPUtil's directory upload and download copy a top-level
 * file and a file in a nested subfolder byte for byte. A third test checks that a single upload
 * into a remote folder that does not exist returns false.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FTPUtil against an embedded Apache MINA FtpServer whose user's home is a temporary folder. */
public class FTPUtilTest {
	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();
	private File home;
	private FtpServer server;
	private final FTPClient ftp = new FTPClient();

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("home");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// The listener binds a free port; the port actually bound is read back from the factory
		// when the client connects.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ftpuser");
		user.setPassword("ftppass");
		user.setHomeDirectory(home.getPath());
		// WritePermission lets the user create folders and store files; without it the server
		// would refuse the upload test's makeDirectory and stores.
		user.setAuthorities(Arrays.<Authority> asList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		ftp.connect("127.0.0.1", factory.getListener("default").getPort());
		ftp.login("ftpuser", "ftppass");
		// Passive mode is set after login and before any transfer, so every data connection is
		// opened by the client towards the server.
		ftp.enterLocalPassiveMode();
	}

	@After
	public void stop() throws Exception {
		ftp.disconnect();
		server.stop();
	}

	private static byte[] write(File file, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding Random with the size makes each file's content repeatable for a given size.
		new Random(size).nextBytes(data);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		return data;
	}

	private static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	@Test
	public void uploadedTreeLandsWithTheSameBytes() throws Exception {
		File local = tmp.newFolder("local");
		byte[] top = write(new File(local, "top.txt"), 100);
		byte[] nested = write(new File(local, "sub/nested.bin"), 70000);
		// The test creates the remote root /up itself before calling uploadDirectory, which then
		// only has to fill it.
		ftp.makeDirectory("/up");

		FTPUtil.uploadDirectory(ftp, "/up", local.getPath(), "");

		assertArrayEquals(top, read(new File(home, "up/top.txt")));
		assertArrayEquals(nested, read(new File(home, "up/sub/nested.bin")));
	}

	@Test
	public void downloadedTreeLandsUnderSaveDirPlusRemotePath() throws Exception {
		byte[] top = write(new File(home, "down/top.txt"), 100);
		byte[] nested = write(new File(home, "down/sub/nested.bin"), 70000);
		File save = tmp.newFolder("save");

		// With an empty second path, the remote folder /down is recreated under save as save/down,
		// as the assertions below check.
		FTPUtil.downloadDirectory(ftp, "/down", "", save.getPath());

		assertArrayEquals(top, read(new File(save, "down/top.txt")));
		assertArrayEquals(nested, read(new File(save, "down/sub/nested.bin")));
	}

	@Test
	public void uploadIntoMissingRemoteFolderFails() throws Exception {
		File file = tmp.newFile("one.txt");
		write(file, 10);
		// No /missing folder exists on the server, so storing /missing/one.txt cannot succeed and
		// uploadSingleFile must return false rather than throw.
		assertFalse(FTPUtil.uploadSingleFile(ftp, file.getPath(), "/missing/one.txt"));
	}
}
