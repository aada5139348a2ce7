/*
 * Checks the DummyServer program from outside by starting it, and this class's own main (which
 * drives the window), in child JVMs, talking to its servers over loopback sockets, and matching
 * the lines they print. child, server and run start processes and record each one in children, so
 * stop can kill them after every test. await and talk consume line streams, and find walks the
 * Swing component tree. Tests that open the window in this JVM have their frames disposed
 * afterwards.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/** The command line's jobs, then the window's; what exits, and every server, runs in a child JVM that the test stops. */
public class DummyServerTest {
	/**
	 * Holds every process started by child, so stop can destroy it even when a test fails or times
	 * out.
	 */
	static List<Process> children = new ArrayList<>();

	/** Runs main of the class in a child JVM, stderr merged into stdout. */
	static Process child(Class<?> main, String... args) throws IOException {
		// Uses the running JVM's java binary and class path, so the child loads the same
		// DummyServer and test classes.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		children.add(p);
		return p;
	}

	static BufferedReader reader(InputStream in) {
		return new BufferedReader(new InputStreamReader(in));
	}

	/** Reads lines until each wanted prefix has begun one of them, in any order. */
	static void await(BufferedReader r, String... want) throws IOException {
		// Each line removes every prefix it starts with, and duplicates in want count once. For
		// example, want "a","b" with lines "x","b1","a2" returns after the third line.
		Set<String> left = new HashSet<>(Arrays.asList(want));
		while (!left.isEmpty()) {
			String l = r.readLine();
			// readLine gives null once the child closes its output, and the message then names the
			// prefixes still missing.
			assertNotNull("never printed: " + left, l);
			left.removeIf(l::startsWith);
		}
	}

	static int freePort() throws IOException {
		// Port 0 lets the OS pick a free port. The socket closes before returning, so the port is
		// only likely to be free when a server binds it later.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static Socket connect(int port) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		// A silent server makes reads throw SocketTimeoutException after 5 seconds instead of
		// hanging the test.
		s.setSoTimeout(5000);
		return s;
	}

	/** Sends one line after the greeting; returns the greeting and all that follows until the server closes. */
	static List<String> talk(Socket s, String line) throws IOException {
		try (s) {
			BufferedReader in = reader(s.getInputStream());
			List<String> got = new ArrayList<>(List.of(in.readLine()));
			new PrintWriter(s.getOutputStream(), true).println(line);
			// Ends when the server closes the connection.
			for (String l; (l = in.readLine()) != null;) got.add(l);
			return got;
		}
	}

	/** Starts `DummyServer port ident`; it prints nothing more until a client comes. */
	static Process server(int port, String ident) throws IOException {
		Process p = child(DummyServer.class, "" + port, ident);
		// This reader is dropped, so any bytes it buffered past the started line would be lost to
		// readers made later; the server printing nothing more is what makes that harmless.
		await(reader(p.getInputStream()), "Server " + ident + ":" + port + " started.");
		return p;
	}

	/** Runs the program to its end, with status 0; returns what it printed. */
	static String run(String... args) throws Exception {
		Process p = child(DummyServer.class, args);
		// Reads to end of stream before waitFor, so a child with much output cannot block on a
		// full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		return out;
	}

	/** Opens the window as the program does with no arguments. */
	static DummyGUI open() {
		DummyServer.main(new String[0]);
		DummyGUI w = null;
		// Disposed frames from earlier tests can still be listed, so only a displayable DummyGUI
		// is taken; w stays null if none exists.
		for (Frame f : Frame.getFrames())
			if (f instanceof DummyGUI && f.isDisplayable()) w = (DummyGUI) f;
		return w;
	}

	/**
	 * Depth first in container order; start relies on that order giving the port field before the
	 * tag field.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) found.add(type.cast(k));
			if (k instanceof Container) found.addAll(find((Container) k, type));
		}
		return found;
	}

	static AbstractButton button(DummyGUI w, String text) {
		// get throws if no button has exactly this text, so calling it alone checks that the
		// button exists.
		return find(w, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** Types a port and a tag, then presses "Start New Server!" or Enter in the Ident Tag field. */
	static void start(DummyGUI w, String port, String ident, boolean enter) {
		List<JTextField> fields = find(w, JTextField.class);
		fields.get(0).setText(port);
		fields.get(1).setText(ident);
		// Fires the field's action listeners as pressing Enter would.
		if (enter) fields.get(1).postActionEvent();
		else button(w, "Start New Server!").doClick();
	}

	/** The window in a child JVM: starts a server per port and tag pair (button, then Enter), mirrors the messages area as "area ..." lines, and presses Quit on a line of stdin. */
	public static void main(String[] args) throws Exception {
		DummyGUI w = open();
		SwingUtilities.invokeAndWait(() -> {
			// Takes args in pairs; k > 0 makes only the first pair use the button. For args
			// "5000","A","5001","" that is a button start for A, then Enter with an empty tag.
			for (int k = 0; k < args.length; k += 2)
				start(w, args[k], args[k + 1], k > 0);
		});
		JTextArea area = find(w, JTextArea.class).get(0);
		// Every 50 ms prints only text past seen: area "x\n" then "x\ny\n" gives substring(2) =
		// "y\n", printed as "area y". The loop never exits itself; the JVM ends when Quit takes
		// effect.
		for (int seen = 0;; Thread.sleep(50)) {
			String text = area.getText();
			for (String l : text.substring(seen).split("\n"))
				if (!l.isEmpty()) System.out.println("area " + l);
			seen = text.length();
			// The stdin byte is not consumed, so Quit is clicked again on each poll until the JVM
			// exits.
			if (System.in.available() > 0) SwingUtilities.invokeAndWait(() -> button(w, "Quit DummyServer").doClick());
		}
	}

	@After
	public void stop() {
		children.forEach(Process::destroyForcibly);
		children.clear();
		// Without disposal, open in a later test could pick up this test's window.
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	@Test(timeout = 60000)
	public void serverAnswersManyClientsInTurnAndAtOnce() throws Exception {
		int port = freePort();
		Process p = server(port, "T");
		// b reads its greeting while a is still connected and silent, so the server must serve
		// connections concurrently.
		Socket a = connect(port), b = connect(port);
		String ready = "OK server T on port " + port + " ready.";
		assertEquals(ready, reader(b.getInputStream()).readLine());
		assertEquals(List.of(ready, "GOT a", "BYE!"), talk(a, "a"));
		BufferedReader log = reader(p.getInputStream());
		assertEquals("T:" + port + "(1) /127.0.0.1:" + a.getLocalPort(), log.readLine());
		assertEquals("T:" + port + "(2) /127.0.0.1:" + b.getLocalPort(), log.readLine());
		b.close();
		for (int k = 0; k < 500; k++)
			assertEquals(List.of(ready, "GOT line " + k, "BYE!"), talk(connect(port), "line " + k));
		// Connections are numbered per server: a is 1, b is 2, and the 500 in the loop bring the
		// count to 502.
		await(log, "T:" + port + "(502) /127.0.0.1:");
	}

	@Test(timeout = 30000)
	public void quitLineEndsTheServer() throws Exception {
		int port = freePort();
		Process p = server(port, "T");
		assertEquals(List.of("OK server T on port " + port + " ready.", "GOT quit now", "QUITTING!"), talk(connect(port), "quit now"));
		await(reader(p.getInputStream()), "All servers quitting on request.");
		assertEquals(0, p.waitFor());
	}

	@Test(timeout = 30000)
	public void usage() throws Exception {
		assertEquals("Usage: DummyServer port [ident_msg]\n", run("-h"));
	}

	@Test(timeout = 30000)
	public void portBelowOneIsRefused() throws Exception {
		assertEquals("Please specify a valid port number!\n", run("0"));
	}

	@Test(timeout = 30000)
	public void takenPortFailsAndLaunchReturns() throws Exception {
		// Holding the port makes the server's bind fail, yet run still requires exit status 0.
		try (ServerSocket taken = new ServerSocket(0)) {
			int port = taken.getLocalPort();
			assertTrue(run("" + port, "T").startsWith("Server T:" + port + " *** failed*** java.net.BindException"));
		}
	}

	@Test
	public void windowShowsItsParts() throws Exception {
		DummyGUI w = open();
		assertTrue(w.isShowing());
		assertEquals("DummyServer v1.1", w.getTitle());
		assertEquals(List.of("Port Number", "Ident Tag"), find(w, JLabel.class).stream().map(JLabel::getText).toList());
		assertEquals(2, find(w, JTextField.class).size());
		button(w, "Quit DummyServer");
		button(w, "Start New Server!");
		assertFalse(find(w, JTextArea.class).get(0).isEditable());
	}

	@Test(timeout = 30000)
	public void windowStartsServersSideBySide() throws Exception {
		int a = freePort(), d = freePort();
		Process p = child(DummyServerTest.class, "" + a, "A", "" + d, "");
		BufferedReader out = reader(p.getInputStream());
		// The line without the "area" prefix is printed by the server straight to the child's
		// stdout. An empty tag shows up as "dummy".
		await(out, "area Server A:" + a + " started.", "area Server dummy:" + d + " started.", "Server A:" + a + " started.");
		assertEquals(List.of("OK server A on port " + a + " ready.", "GOT hi", "BYE!"), talk(connect(a), "hi"));
		await(out, "area A:" + a + "(1) /127.0.0.1:");
		// Quitting through port d ends the whole child JVM, server A included.
		assertEquals(List.of("OK server dummy on port " + d + " ready.", "GOT QUIT", "QUITTING!"), talk(connect(d), "QUIT"));
		assertEquals(0, p.waitFor());
	}

	@Test
	public void badPortStartsNothing() throws Exception {
		DummyGUI w = open();
		SwingUtilities.invokeAndWait(() -> {
			start(w, "abc", "x", false);
			start(w, "-3", "x", true);
		});
		// An empty task returns only after every event queued before it has run, so messages
		// posted by the two starts are already in the area.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("abc is not a valid port number!\n-3 is not a valid port number!\n", find(w, JTextArea.class).get(0).getText());
	}

	@Test(timeout = 30000)
	public void windowQuitEndsEveryServer() throws Exception {
		int a = freePort();
		Process p = child(DummyServerTest.class, "" + a, "A");
		BufferedReader out = reader(p.getInputStream());
		await(out, "area Server A:" + a + " started.");
		// Any byte on stdin makes the child's main click Quit.
		p.getOutputStream().write('\n');
		p.getOutputStream().flush();
		await(out, "All servers quitting on request.");
		assertEquals(0, p.waitFor());
		// Once the child has exited, nothing listens on that port, so the connection is refused.
		assertThrows(ConnectException.class, () -> connect(a));
	}
}
