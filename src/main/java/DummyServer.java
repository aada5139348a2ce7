import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Server class to handle incoming connections
 * 
 */

public class DummyServer implements Runnable {
	private int server_port;
	private String ident;
	private ServerSocket server;
	private Socket connection;
	private static DummyGUI gui = null;
	private final int queueLen = 5;
	public static final String version = "1.1";

	/**
	 * Create a new server passing in the port number to listen on and the ident string for display
	 * 
	 * @param port				int port to receive incoming connections on
	 * 
	 * @param ident				String Display the port and this ident in the status bar
	 */
	public DummyServer(int port, String ident) {
		this.server_port = port;
		this.ident = ident;
	}

	/** This function causes the server to start listening on the port specified for incoming connections. If successfull, a new thread will be created for each incoming connection and then this method will sit back down and wait for incoming connections again.
	 * 
	 * Any exception ends the loop; it is logged and the method returns.
	 */
	public void launch() {
		int num = 0;

		try {
			server = new ServerSocket(server_port, queueLen);
			log("Server " + ident + ":" + server_port + " started.");

			// start main server loop here. this handles incoming connections and spawns new threads to handle them
			while (true) {
				connection = server.accept();
				num++;
				log(ident + ":" + server_port + "(" + num + ") " + connection.getInetAddress() + ":" + connection.getPort());
				// Hand this connection off to run() to take care of it right now.
				synchronized (this) { // held until do_wait(), so run()'s do_notify() can't come first
					new Thread(this).start();
					do_wait(); // waits until the new thread has taken the connection
				}
			}
		} catch (Exception e) {
			log("Server " + ident + ":" + server_port + " *** failed*** " + e);
		}
	}

	public synchronized void do_wait() {
		try {
			this.wait();
		} catch (InterruptedException ie) {}
	}

	public synchronized void do_notify() {
		this.notify();
	}

	/**
	 * Function called by the rest of the server to log messages to the server gui or console if no gui is present
	 * 
	 * @param str	String containing the message to log
	 */
	public synchronized void log(String str) {
		if (gui != null)
			gui.log(str);
		else
			System.err.println(str);
	}

	/**
	 * The actual server thread uses a socket and handles the connection independently of all other connections
	 */
	public void run() {
		PrintWriter o;
		BufferedReader i;
		Socket c;
		String str;

		c = connection;
		do_notify();

		try {
			o = new PrintWriter(new BufferedWriter(new OutputStreamWriter(c.getOutputStream())));
			o.flush();
			i = new BufferedReader(new InputStreamReader(c.getInputStream()));
			o.println("OK server " + ident + " on port " + server_port + " ready.");
			o.flush();

			str = i.readLine();
			o.println("GOT " + str);
			if (str != null && str.toUpperCase().startsWith("QUIT")) {
				o.println("QUITTING!");
				o.flush();
				log("All servers quitting on request.");
				System.exit(0);
			}
			o.println("BYE!");
			o.close();
			i.close();
			c.close();
		} catch (IOException e) {
			try {
				c.close();
			} catch (IOException ce) {}
		}
	}

	/**
	 * Main method that opens the GUI, or starts a single server from the command line arguments.
	 * 
	 * @param args	String[] Array containing port number and ident string, or empty for the gui
	 */
	public static void main(String[] args) {
		String ident = "Dummy";
		int server_port;

		if (args.length < 1) {
			gui = new DummyGUI();
			gui.init();
		} else {
			if (args[0].equals("-h")) {
				System.err.println("Usage: DummyServer port [ident_msg]");
				System.exit(0);
			}
			try {
				server_port = Integer.parseInt(args[0]);
			} catch (NumberFormatException ne) {
				server_port = 0;
			}
			if (server_port <= 0) {
				System.err.println("Please specify a valid port number!");
				System.exit(0);
			}
			if (args.length > 1) ident = args[1];
			new DummyServer(server_port, ident).launch();
		}
	}
}
