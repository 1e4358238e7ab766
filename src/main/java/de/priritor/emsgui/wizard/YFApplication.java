package de.priritor.emsgui.wizard;

import de.priritor.Log;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.Main;
import de.priritor.emsc.lang.Xlate;
import de.priritor.emsgui.handlers.AppHandler;
import de.priritor.emsgui.handlers.AppHandlerRegistry;
import de.priritor.utils.OsArchHelper;

import java.awt.Component;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The app wizard: it lists the registered applications under their categories and sets the
 * chosen ones to use the local proxy port. The handlers keep a copy of each settings file they
 * change under shortBackupPath.
 */
public class YFApplication
{
	/** where earlier versions kept the copies; Main moves them to shortBackupPath */
	public static String oldShortBackupPath = System.getProperty("user.home") + File.separator + "ems_backup";
	/** where the copies of changed settings files are kept */
	public static String shortBackupPath = Main.getHomeFolder() + File.separator
		+ (OsArchHelper.linux ? ".ems_app_backups" : "ems_app_backups");

	private YFApplication()
	{
	}

	/** Shows the wizard; returns false when it was cancelled or nothing is registered. */
	public static boolean showWizard(Component parent, Config config)
	{
		AppHandlerRegistry reg = AppHandlerRegistry.getInstance();
		if (reg.getCategories().isEmpty())
			return false;
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(new JLabel(Xlate.get("WP_Prompt")));
		Map<JCheckBox, AppHandler> boxes = new LinkedHashMap<JCheckBox, AppHandler>();
		for (String category : reg.getCategories())
		{
			JLabel l = new JLabel(Xlate.get(category));
			l.setBorder(BorderFactory.createEmptyBorder(8, 0, 2, 0));
			panel.add(l);
			for (AppHandler h : reg.getHandlers(category))
			{
				boolean installed = h.isInstalled();
				JCheckBox b = new JCheckBox(installed ? h.getName() : Xlate.get("WP_NotInstalled", h.getName()));
				b.setEnabled(installed);
				panel.add(b);
				boxes.put(b, h);
			}
		}
		panel.add(Box.createVerticalStrut(4));
		int r = JOptionPane.showConfirmDialog(parent, panel, Xlate.get("WP_Title"), JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE);
		if (r != JOptionPane.OK_OPTION)
			return false;
		int port = config.get(Config.LOCALPORT, EMS.DEFAULT_LOCALPORT);
		StringBuilder report = new StringBuilder();
		for (Map.Entry<JCheckBox, AppHandler> e : boxes.entrySet())
		{
			if (!e.getKey().isSelected())
				continue;
			AppHandler h = e.getValue();
			try
			{
				h.setProxy("127.0.0.1", port);
				report.append(Xlate.get("WP_Done", h.getName(), port)).append('\n');
				Log.getLog().notice("app wizard: " + h.getName() + " uses 127.0.0.1:" + port);
			}
			catch (Exception x)
			{
				report.append(Xlate.get("WP_Failed", h.getName(), x.getMessage())).append('\n');
				Log.getLog().warn("app wizard: " + h.getName() + ": " + x);
			}
		}
		if (report.length() > 0)
			JOptionPane.showMessageDialog(parent, report.toString().trim(), Xlate.get("WP_Title"),
				JOptionPane.INFORMATION_MESSAGE);
		return true;
	}
}
