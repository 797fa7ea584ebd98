/*
 * Holds state shared across the program as statics: the working folder, the message panel, a debug
 * flag and the loaded settings. loadProperties reads settings from a file in WorkingDir. Each
 * getProperty call stores its default in memory when the key is missing, so the next
 * saveProperties also writes that default out. The html helpers wrap their arguments in tags
 * without escaping them. TextToHtml is the only method here that escapes text.
 */
package lorlaRex.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JOptionPane;

import io.github.geniot.jortho.FileUserDictionary;
import io.github.geniot.jortho.SpellChecker;

/**
 * Settings, messages, dialogs, spell checking and HTML helpers shared by the whole program.
 */
public class Utils {
    /**
     * Resolved against WorkingDir rather than the process folder, so changing WorkingDir, as the
     * tests do, moves the settings file with it.
     */
    public static String propertiesFilename = "LorlaRex.properties";
    /** The folder the program is started in; the properties and the user dictionary live here. */
    public static String WorkingDir = System.getProperty("user.dir");
    /**
     * Stays empty until setUpSpellchecker runs. After that it holds either the user dictionary
     * path or the reason no dictionary was found.
     */
    public static String userDictionaryInfo = "";
    /**
     * May still be null when settings are saved; saveProperties checks for this before reporting.
     */
    public static lorlaRex.MessagePanel MessagePanel;
    public static boolean debug = false;
    private static Properties properties = new Properties();

    public static void loadProperties() {
        // Starting from a fresh Properties object means a reload drops the settings read from any
        // earlier folder.
        properties = new Properties();
        try (InputStream in = new FileInputStream(new File(WorkingDir, propertiesFilename))) {
            properties.load(in);
        } catch (IOException e) {
            // no file yet: every setting takes its default, and saveProperties writes them all
        }
    }

    /**
     * Writes every setting back, with each default handed out so far, so the user can edit them.
     */
    public static void saveProperties() {
        try (OutputStream out = new FileOutputStream(new File(WorkingDir, propertiesFilename))) {
            properties.store(out, "Marking Scheme and Feedback Assistant settings");
        } catch (IOException e) {
            // If no message panel exists yet, the save error is dropped without any report.
            if (MessagePanel != null) {
                MessagePanel.displaySystemError("Can't save properties: " + e.getMessage());
            }
        }
    }

    public static String getProperty(String key, String defaultValue) {
        String value = properties.getProperty(key);
        if (value == null) {
            // The default is stored under the key, so the settings file written later lists every
            // setting read so far.
            properties.setProperty(key, defaultValue);
            return defaultValue;
        }
        return value;
    }

    public static int getProperty(String key, int defaultValue) {
        try {
            // Surrounding spaces are trimmed, so a stored " 12 " reads as 12. A stored "abc" reads
            // as the default, but "abc" stays in the file.
            return Integer.parseInt(getProperty(key, Integer.toString(defaultValue)).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getProperty(String key, boolean defaultValue) {
        // Only a value equal to "true", ignoring case, reads as true. A stored "yes" reads false
        // even when the default is true.
        return Boolean.parseBoolean(getProperty(key, Boolean.toString(defaultValue)).trim());
    }

    /**
     * English dictionary from the JOrtho jar, user dictionary in WorkingDir. Text areas join in
     * with SpellChecker.register.
     */
    public static void setUpSpellchecker() {
        SpellChecker.setUserDictionaryProvider(new FileUserDictionary(WorkingDir));
        userDictionaryInfo = "User dictionary: " + new File(WorkingDir, "UserDictionary_en.txt");
        try {
            // Points at the classpath folder that holds dictionaries.cnf. Any exception here is
            // caught, and the spell checker is left without a dictionary, while userDictionaryInfo
            // records the reason.
            URL dictionaries = new URL(Utils.class.getResource("/dictionaries.cnf"), "./");
            SpellChecker.registerDictionaries(dictionaries, "en", "en");
        } catch (Exception e) {
            userDictionaryInfo = "No spell checking dictionary found: " + e;
        }
    }

    public static void debug(Component component, Color colour) {
        // Backgrounds are tinted only in debug mode, which makes panel bounds visible while laying
        // out.
        if (debug) {
            component.setBackground(colour);
        }
    }

    public static boolean confirmDialog(String title, String message, Component parent) {
        return JOptionPane.showConfirmDialog(parent, message, title,
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public static void messageDialog(String message, Component parent) {
        JOptionPane.showMessageDialog(parent, message);
    }

    public static Insets getInsets() {
        // A new Insets is created on each call, so a caller that changes the one it receives does
        // not affect any other caller.
        return new Insets(2, 2, 2, 2);
    }

    public static String makeToolTip(String text) {
        // For example, "a\nb" becomes "<html>a<br>b</html>"; the text is not escaped.
        return "<html>" + text.replace("\n", "<br>") + "</html>";
    }

    public static String html_bold(String text) {
        return "<b>" + text + "</b>";
    }

    public static String htmlBody(String body) {
        return "<html><body>" + body + "</body></html>";
    }

    public static String htmlBody(String head, String body) {
        return "<html>" + head + "<body>" + body + "</body></html>";
    }

    public static String htmlParagraph(String attributes, String text) {
        return "<p " + attributes + ">" + text + "</p>";
    }

    public static String htmlDiv(String attributes, String text) {
        return "<div " + attributes + ">" + text + "</div>";
    }

    public static String htmlTable(String attributes, String rows) {
        return "<table " + attributes + ">" + rows + "</table>";
    }

    public static String htmlTableRow(String attributes, String items) {
        return "<tr " + attributes + ">" + items + "</tr>";
    }

    public static String htmlTableItem(String attributes, String text) {
        return "<td " + attributes + ">" + text + "</td>";
    }

    /**
     * Escapes the characters HTML reserves and keeps line breaks.
     */
    public static String TextToHtml(String text) {
        // The & is replaced first so the entities added later are not escaped again: "a<b" gives
        // "a&lt;b", not "a&amp;lt;b".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("\n", "<br>");
    }
}
