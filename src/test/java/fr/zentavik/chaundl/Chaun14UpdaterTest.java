/*
 * Tests Chaun14Updater and Main against a local HTTP server that serves a temporary root folder.
 * setUp puts two files under root/files and starts the server on a free port. It keeps the base
 * url without a trailing slash and leaves the target folder "game" uncreated. Each update run goes
 * through capture, which redirects System.out so the tests can check the log text. Tests then
 * change root or the target folder between runs to check downloads, deletions, the ignore list,
 * URL masking, progress values and maintenance handling.
 */
package fr.zentavik.chaundl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.UpdateServer;

public class Chaun14UpdaterTest {

	/**
	 * Runnable cannot throw checked exceptions, so this interface lets capture take method
	 * references such as updater::start that throw IOException.
	 */
	interface Job {
		void run() throws IOException;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;
	private File root;
	private File dir;
	private String url;

	@Before
	public void setUp() throws IOException {
		root = tmp.newFolder("root");
		dir = new File(tmp.getRoot(), "game");
		write(new File(root, "files/a.txt"), "alpha");
		write(new File(root, "files/sub/b.txt"), "bravo!");
		// Port 0 lets the system pick a free port, so url is built from the port the server
		// actually bound.
		server = UpdateServer.start(0, root);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String capture(Job job) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush is on so every println reaches the buffer. The finally block restores the real
		// System.out even if the job throws, so later output is not swallowed.
		System.setOut(new PrintStream(out, true));
		try {
			job.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void maintenanceStatusFollowsTheServer() throws IOException {
		assertFalse(Chaun14Updater.getMaintenanceEnable(url));
		assertEquals("", Chaun14Updater.getMaintenanceText(url));
		write(new File(root, "maintenance.txt"), "Back at noon");
		assertTrue(Chaun14Updater.getMaintenanceEnable(url + "/"));
		assertEquals("Back at noon", Chaun14Updater.getMaintenanceText(url + "/"));
		// Once the server is stopped the requests fail, and the test expects false and "" instead
		// of an exception.
		server.stop(0);
		assertFalse(Chaun14Updater.getMaintenanceEnable(url));
		assertEquals("", Chaun14Updater.getMaintenanceText(url));
	}

	@Test
	public void startDownloadsMissingAndChangedFilesOnly() throws IOException {
		write(new File(dir, "a.txt"), "stale");
		Chaun14Updater updater = new Chaun14Updater(url, "files", dir);
		String log = capture(updater::start);
		assertEquals("alpha", read(new File(dir, "a.txt")));
		assertEquals("bravo!", read(new File(dir, "sub/b.txt")));
		// Two "Downloading" lines, one for the stale a.txt and one for the missing sub/b.txt,
		// split the log into three pieces.
		assertEquals(3, log.split("Downloading").length);
		// A second run finds both files already matching the list, so it is expected to download
		// nothing.
		assertFalse(capture(updater::start).contains("Downloading"));
		try {
			// The server answers 404 for the "missing/" list, and start is expected to surface
			// that as an IOException.
			capture(new Chaun14Updater(url, "missing", dir)::start);
			fail("a list the server lacks must fail the update");
		} catch (IOException expected) {
		}
	}

	@Test
	public void urlEndingInSlashReadsTheSameList() throws IOException {
		capture(new Chaun14Updater(url + "/", "files", dir)::start);
		assertEquals("alpha", read(new File(dir, "a.txt")));
		assertEquals("bravo!", read(new File(dir, "sub/b.txt")));
	}

	@Test
	public void removeFileDeletesWhatTheListLacks() throws IOException {
		write(new File(dir, "extra.txt"), "x");
		new File(dir, "empty").mkdirs();
		Chaun14Updater updater = new Chaun14Updater(url, "files", dir);
		updater.removeFile(true);
		capture(updater::start);
		assertFalse(new File(dir, "extra.txt").exists());
		assertFalse(new File(dir, "empty").exists());
		assertTrue(new File(dir, "a.txt").exists());
		assertTrue(new File(dir, "sub/b.txt").exists());
	}

	@Test
	public void ignoreListKeepsNamedFiles() throws IOException {
		// The server turns each line of ignore.txt into an entry of its "ignore" array, here
		// ["options.txt"].
		write(new File(root, "ignore.txt"), "options.txt\n");
		write(new File(dir, "options.txt"), "mine");
		Chaun14Updater updater = new Chaun14Updater(url, "files", dir);
		updater.removeFile(true);
		updater.ignoreList(true);
		String log = capture(updater::start);
		assertEquals("mine", read(new File(dir, "options.txt")));
		// The ignored name must be printed after the IGNORE_LIST heading and not merely appear
		// somewhere in the log.
		assertTrue(log.indexOf("- options.txt") > log.indexOf("IGNORE_LIST"));
	}

	@Test
	public void hideURLMasksTheHostInTheLog() throws IOException {
		Chaun14Updater updater = new Chaun14Updater(url, "files", dir);
		updater.hideURL(true);
		String log;
		try {
			log = capture(updater::start);
		} finally {
			// The flag is turned off in finally, so it is reset even when start throws and before
			// any assertion can fail.
			updater.hideURL(false);
		}
		// The masked address is expected to show an https scheme, even though the local server
		// speaks plain http.
		assertTrue(log.contains("Downloading: https://xxx.x.x.x:"));
		assertFalse(log.contains("127.0.0.1"));
	}

	@Test
	public void progressHoldsTheLastDownloadSize() throws IOException {
		write(new File(dir, "a.txt"), "alpha");
		// a.txt already matches, so only b.txt is fetched. Its 5000 'b' chars are 5000 bytes in
		// UTF-8, which makes 5000 the expected max.
		write(new File(root, "files/sub/b.txt"), new String(new char[5000]).replace('\0', 'b'));
		Chaun14Updater updater = new Chaun14Updater(url, "files", dir);
		capture(updater::start);
		assertEquals(5000, updater.getMaxDLValue());
		assertEquals(0, updater.getMinDLValue());
	}

	@Test
	public void mainSyncsTheFolderUnlessInMaintenance() throws IOException {
		write(new File(dir, "extra.txt"), "x");
		// Arguments are passed in order: base url, list folder, target folder, then the
		// "removeFile" option.
		String[] args = { url, "files", dir.getPath(), "removeFile" };
		capture(() -> Main.main(args));
		assertEquals("bravo!", read(new File(dir, "sub/b.txt")));
		assertFalse(new File(dir, "extra.txt").exists());

		write(new File(root, "maintenance.txt"), "Closed for works");
		new File(dir, "a.txt").delete();
		// With maintenance.txt present, main is expected to print the message and skip syncing, so
		// the deleted a.txt stays missing.
		assertTrue(capture(() -> Main.main(args)).contains("Closed for works"));
		assertFalse(new File(dir, "a.txt").exists());
	}
}
