package de.priritor.emsgui;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;

import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import java.awt.BorderLayout;

/**
 * A dialog listing the languages that Xlate has.
 */
public class LanguageSelector
{
	private final Config config;

	public LanguageSelector(Config config)
	{
		this.config = config;
	}

	/**
	 * Shows the dialog and returns the chosen locale, such as "en_US". When it is cancelled, the
	 * stored locale is kept, or the first language is taken.
	 */
	public String selectedLanguage()
	{
		String[] langs = Xlate.LANGUAGES;
		String[] names = new String[langs.length];
		int current = 0;
		for (int i = 0; i < langs.length; i++)
		{
			Locale l = Locale.forLanguageTag(langs[i].replace('_', '-'));
			names[i] = l.getDisplayName(l) + " (" + langs[i] + ")";
			if (langs[i].equals(config.get(Config.LOCALE)))
				current = i;
		}
		JComboBox<String> box = new JComboBox<String>(names);
		box.setSelectedIndex(current);
		JPanel panel = new JPanel(new BorderLayout(0, 6));
		panel.add(new JLabel(Xlate.get("LS_Prompt")), BorderLayout.NORTH);
		panel.add(box, BorderLayout.CENTER);
		int r = JOptionPane.showConfirmDialog(null, panel, Xlate.get("LS_Title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		return langs[r == JOptionPane.OK_OPTION ? box.getSelectedIndex() : current];
	}
}
