/*
 * Builds the Swing window for starting dummy servers: port and ident fields, Start and Quit
 * buttons, and a read-only scrolling message area. actionPerformed checks the port, replaces an
 * empty ident with "dummy" and runs each DummyServer on its own thread. Servers report through
 * log(), reached via DummyServer's static gui field. init() must run first, since it creates the
 * components the other methods use.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/** Top-level window of DummyServer. */

public class DummyGUI extends JFrame implements ActionListener {
	private JTextField t_port, t_ident;
	private JButton b_start, b_quit;
	private JTextArea t_messages;

	/** Sets up and shows all window elements.
	 */
	public void init() {
		getContentPane().setLayout(new BorderLayout());
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setSize(500, 320);
		setTitle("DummyServer v" + DummyServer.version);

		JPanel p = new JPanel();
		// GridLayout fills row by row, so the add order below puts each label beside its field and
		// Quit to the left of Start.
		p.setLayout(new GridLayout(3, 2));
		getContentPane().add(p, BorderLayout.NORTH);

		JLabel l_port, l_ident;

		l_port = new JLabel("Port Number", SwingConstants.LEFT);
		t_port = new JTextField();
		t_port.setHorizontalAlignment(SwingConstants.LEFT);

		l_ident = new JLabel("Ident Tag", SwingConstants.LEFT);
		t_ident = new JTextField();
		t_ident.setHorizontalAlignment(SwingConstants.LEFT);
		// Enter in the ident field acts like Start; the port field has no listener.
		t_ident.addActionListener(this);

		b_quit = new JButton("Quit DummyServer");
		b_quit.setToolTipText("Kill all servers and exit DummyServer program");
		b_quit.addActionListener(this);
		b_quit.setMnemonic('q');

		b_start = new JButton("Start New Server!");
		b_start.setToolTipText("Start new dummy server on specified port");
		b_start.addActionListener(this);
		b_start.setMnemonic('s');

		p.add(l_port);
		p.add(t_port);
		p.add(l_ident);
		p.add(t_ident);
		p.add(b_quit);
		p.add(b_start);

		t_messages = new JTextArea(10, 40);
		JScrollPane s = new JScrollPane(t_messages, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		t_messages.setEditable(false);

		getContentPane().add(s, BorderLayout.SOUTH);
		show();
	}

	/** Starts a new server on "Start" or Enter in the ident field; exits on "Quit". */
	public void actionPerformed(ActionEvent e) {
		int port = 0;

		if ((e.getSource() == b_start) || (e.getSource() == t_ident)) {
			try {
				port = Integer.parseInt(t_port.getText());
				// Zero and negative ports share the unparsable-text path, so "0" or "-5" logs the
				// invalid-port message.
				if (port <= 0) throw new NumberFormatException();
			} catch (NumberFormatException ne) {
				log(t_port.getText() + " is not a valid port number!");
				return;
			}
			String ident = t_ident.getText();
			if (ident.equals("")) ident = "dummy";
			// The anonymous Runnable can capture only final locals, hence these copies.
			final int fport = port;
			final String fident = ident;
			Runnable r = new Runnable() {
				public void run() {
					new DummyServer(fport, fident).launch();
				}
			};
			// launch() blocks in its accept loop, so it runs off the event thread; each click adds
			// another independent server.
			new Thread(r).start();
		} else if (e.getSource() == b_quit) {
			log("All servers quitting on request.");
			System.exit(0);
		}
	}

	/** Adds the specified message to the shared messages text area.
	 */
	public synchronized void log(final String msg) {
		// Server threads call this, so the append is queued onto the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				t_messages.append(msg + "\n");
			}
		});
		System.err.println(msg); // keep a copy at the command line also
	}
}
