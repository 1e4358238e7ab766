/*
 * Builds the main window and keeps it in step with EMS. The constructor lays out the widgets,
 * registers this window as the voucher manager, adds the tray icon, and starts the remote-control
 * listener; only after the window is visible does it join the log. Buttons, the voucher field and
 * the tray menu all reach actionPerformed, which dispatches to connect, disconnect, exit,
 * sendVoucher or showWindow. EMS callbacks may come from any thread, so they post their work to
 * the event thread through append, tell and refreshLater. The started flag is shared between the
 * event thread and the connect, disconnect and callback threads.
 */
package de.priritor.emsgui;

import de.priritor.Log;
import de.priritor.LogFacility;
import de.priritor.ems.Profile;
import de.priritor.emsc.EMS;
import de.priritor.emsc.EMSC_ServerConnection;
import de.priritor.emsc.EMS_Frontend;
import de.priritor.emsc.VoucherMgr;
import de.priritor.emsc.lang.Xlate;
import de.priritor.emsgui.wizard.YFApplication;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The main window: the connection state, server and protocol, Connect and Disconnect, a voucher
 * entry, the messages and the log. It shows what EMS reports and the replies to vouchers.
 */
public class EMSGUI
	extends JFrame
	implements EMS_Frontend, VoucherMgr, ActionListener, LogFacility
{
	private final EMS ems;
	/**
	 * Written by worker threads and EMS callbacks but read by refresh on the event thread, hence
	 * volatile.
	 */
	private volatile boolean started;
	private final JLabel state = new JLabel();
	private final JLabel server = new JLabel();
	private final JLabel protocol = new JLabel();
	private final JButton connect = new JButton(Xlate.get("GUI_Connect"));
	private final JButton disconnect = new JButton(Xlate.get("GUI_Disconnect"));
	private final JTextArea messages = new JTextArea(8, 60);
	private final JTextArea log = new JTextArea(12, 60);
	private final JTextField voucher = new JTextField(16);
	private final JButton send = new JButton(Xlate.get("GUI_VoucherSend"));
	private final MenuItem show = new MenuItem(Xlate.get("GUI_Show"));
	private final MenuItem exit = new MenuItem(Xlate.get("GUI_Exit"));

	public EMSGUI(EmsGuiOptions options, EMS ems)
	{
		super(Xlate.get("GUI_Title", EMS.getClientVersion()));
		this.ems = ems;
		// From here on, voucher replies come back through receive_reply.
		ems.setVoucherMgr(this);

		JPanel info = new JPanel(new BorderLayout(12, 0));
		info.add(panel(new GridLayout(3, 1, 0, 2), new JLabel(Xlate.get("GUI_State")), new JLabel(Xlate.get("GUI_Server")),
			new JLabel(Xlate.get("GUI_Protocol"))), BorderLayout.WEST);
		info.add(panel(new GridLayout(3, 1, 0, 2), state, server, protocol), BorderLayout.CENTER);
		JPanel top = new JPanel(new BorderLayout());
		top.setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
		top.add(info, BorderLayout.CENTER);
		top.add(panel(new FlowLayout(FlowLayout.LEFT), connect, disconnect), BorderLayout.SOUTH);

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scroll(messages, "GUI_Messages"), scroll(log, "GUI_Log"));
		split.setResizeWeight(0.4);

		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(panel(new FlowLayout(FlowLayout.LEFT), new JLabel(Xlate.get("GUI_Voucher")), voucher, send), BorderLayout.SOUTH);

		connect.addActionListener(this);
		disconnect.addActionListener(this);
		send.addActionListener(this);
		voucher.addActionListener(this);

		// With a tray icon, closing only hides the window. Without one, closing goes through
		// exit(), which stops EMS and ends the process.
		boolean tray = !options.isNoTray() && addTrayIcon();
		setDefaultCloseOperation(tray ? WindowConstants.HIDE_ON_CLOSE : WindowConstants.DO_NOTHING_ON_CLOSE);
		if (!tray)
			addWindowListener(new java.awt.event.WindowAdapter()
			{
				@Override
				public void windowClosing(java.awt.event.WindowEvent e)
				{
					exit();
				}
			});
		// The listener calls back on its own daemon thread, so showing the window is posted to the
		// event thread.
		RemoteControl.listen(ems.newConfig, new Runnable()
		{
			@Override
			public void run()
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						showWindow();
					}
				});
			}
		});

		pack();
		setLocationRelativeTo(null);
		// Sets the labels and button states before the window first appears: Disconnected, with
		// Connect enabled and Disconnect disabled.
		refresh();
		setVisible(true);
		// only now: a line appended while pack() lays the window out would deadlock with it
		Log.getLog().add(this);

		if (options.isConnectOnStartup())
			connect();
		// Posted so the wizard opens only after the constructor returns and the main window is
		// showing.
		if (!options.isNoAppWizard())
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					YFApplication.showWizard(EMSGUI.this, ems.newConfig);
				}
			});
	}

	/** The buttons, the voucher field and the tray menu. */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		// Any other source, such as the tray icon's own action or its Show item, falls through to
		// showWindow.
		if (src == connect)
			connect();
		else if (src == disconnect)
			disconnect();
		else if (src == exit)
			exit();
		else if (src == send || src == voucher)
			sendVoucher();
		else
			showWindow();
	}

	/** Shows the lines of the log. */
	@Override
	public void log(int level, String line)
	{
		// Can be called from any thread, since append hands the text to the event thread.
		append(log, Log.levelName(level) + " " + line);
	}

	private static JPanel panel(LayoutManager layout, Component... parts)
	{
		JPanel p = new JPanel(layout);
		for (Component c : parts)
			p.add(c);
		return p;
	}

	private static JScrollPane scroll(JTextArea area, String title)
	{
		area.setEditable(false);
		JScrollPane sp = new JScrollPane(area);
		sp.setBorder(BorderFactory.createTitledBorder(Xlate.get(title)));
		return sp;
	}

	/** Adds the tray icon, a blank image with Show and Exit; false when there is no tray. */
	private boolean addTrayIcon()
	{
		if (!SystemTray.isSupported())
			return false;
		PopupMenu menu = new PopupMenu();
		show.addActionListener(this);
		exit.addActionListener(this);
		menu.add(show);
		menu.add(exit);
		// A blank 16×16 transparent image; setImageAutoSize scales it to the tray's size.
		TrayIcon icon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), getTitle(), menu);
		icon.setImageAutoSize(true);
		icon.addActionListener(this);
		try
		{
			SystemTray.getSystemTray().add(icon);
			return true;
		}
		catch (AWTException e)
		{
			return false;
		}
	}

	/** Shows the window and brings it to the front. */
	void showWindow()
	{
		setVisible(true);
		// Clears only the ICONIFIED bit, so a maximized window stays maximized when it is
		// restored.
		setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
		toFront();
		requestFocus();
	}

	void connect()
	{
		// Set before the thread starts, so the following refresh disables Connect at once and a
		// second click cannot start EMS twice.
		started = true;
		refresh();
		// ems.start runs on its own thread, so the event thread never waits for it.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					ems.start();
				}
				catch (RuntimeException e)
				{
					// On failure started goes back to false, so the refreshLater below re-enables
					// Connect and shows Disconnected. Only RuntimeException is caught here.
					started = false;
					userMessage(Xlate.get("GUI_CannotConnect", e.getMessage()));
				}
				refreshLater();
			}
		}, "EMSGUI connect").start();
	}

	void disconnect()
	{
		// Cleared at once, so Disconnect is greyed out as soon as the next refresh runs, even
		// while ems.stop is still working.
		started = false;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ems.stop();
				refreshLater();
			}
		}, "EMSGUI disconnect").start();
	}

	void exit()
	{
		ems.stop();
		System.exit(0);
	}

	void sendVoucher()
	{
		String code = voucher.getText().trim();
		// Blank input is ignored without a message.
		if (code.isEmpty())
			return;
		EMSC_ServerConnection c = ems.getConnection();
		if (c == null || !c.isActive())
		{
			// The text stays in the field, so the user can send it later.
			userMessage(Xlate.get("GUI_VoucherNotConnected"));
			return;
		}
		c.sendVoucherCode(code);
		voucher.setText("");
		userMessage(Xlate.get("GUI_VoucherSent", code));
	}

	/** Shows the state, server and protocol of the connection; call on the event thread. */
	void refresh()
	{
		EMSC_ServerConnection c = ems.getConnection();
		// For example, with started true and an active connection, this gives GUI_Connected plus
		// its server and protocol. With started true but no connection yet, it shows
		// GUI_Connecting with "-" for both.
		String st = started ? "GUI_Connecting" : "GUI_Disconnected";
		String srv = null;
		String proto = null;
		if (started && c != null)
		{
			st = c.isActive() ? "GUI_Connected" : st;
			srv = c.current_server();
			proto = c.getProtoName();
		}
		state.setText(Xlate.get(st));
		server.setText(srv != null ? srv : "-");
		protocol.setText(proto != null ? proto : "-");
		connect.setEnabled(!started);
		disconnect.setEnabled(started);
	}

	private void refreshLater()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				refresh();
			}
		});
	}

	/** Appends a line to a text area from any thread. */
	private static void append(final JTextArea area, final String line)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				area.append(line + "\n");
				area.setCaretPosition(area.getDocument().getLength());
			}
		});
	}

	/** Adds line to the messages and shows text in a dialog. */
	private void tell(String line, final String text, final int type)
	{
		// The line goes to the messages area at once, and the dialog is posted separately, so the
		// log entry does not wait for the dialog to be dismissed.
		append(messages, line);
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				JOptionPane.showMessageDialog(EMSGUI.this, text, getTitle(), type);
			}
		});
	}

	public void userMessage(String s)
	{
		append(messages, s);
	}

	public void receivedUserMessage(String s)
	{
		tell(Xlate.get("GUI_FromServer", s), s, JOptionPane.INFORMATION_MESSAGE);
	}

	public void receivedErrorMessage(String s)
	{
		tell(Xlate.get("GUI_ErrorFromServer", s), s, JOptionPane.ERROR_MESSAGE);
	}

	public void receivedStop(String reason_i18n)
	{
		// The server ended the session, so started is cleared and the refresh re-enables Connect.
		started = false;
		String m = Xlate.get("GUI_Stopped", reason_i18n);
		tell(m, m, JOptionPane.WARNING_MESSAGE);
		refreshLater();
	}

	public void receivedProfile(Profile p)
	{
		userMessage(Xlate.get("GUI_Profile", p));
	}

	public void connectionFailed()
	{
		userMessage(Xlate.get("GUI_ConnectionFailed"));
		refreshLater();
	}

	public void connectionStateChanged()
	{
		refreshLater();
	}

	public void reduceUplinkBandwidth(int kbit_per_second)
	{
		userMessage(Xlate.get("GUI_ReducedBandwidth", kbit_per_second));
	}

	public void serverInfoMayHaveChanged()
	{
		refreshLater();
	}

	public void latestClientVersion(String v)
	{
		// Any version string other than the running one is reported, not only a newer one. A null
		// version is ignored.
		if (v != null && !v.equals(EMS.getClientVersion()))
			userMessage(Xlate.get("GUI_NewVersion", v, EMS.getClientVersion()));
	}

	public void receive_reply(String reply)
	{
		tell(Xlate.get("GUI_VoucherReply", reply), reply, JOptionPane.INFORMATION_MESSAGE);
	}
}
