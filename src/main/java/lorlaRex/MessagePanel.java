/*
 * Shows warnings, errors and one current message as a single HTML page, rebuilding the page on
 * every change. Warning and error lines build up in order until clearErrors empties them, while
 * displayMessage only replaces the message below them.
 */
package lorlaRex;

import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * The message area under the tabs. Warnings and errors are listed above the current message,
 * each kind in its own colour, until clearErrors.
 */
@SuppressWarnings("serial")
public class MessagePanel extends JScrollPane {
    private JEditorPane text = new JEditorPane("text/html", "");
    /**
     * Holds the HTML of every warning and error line shown since the last clearErrors, in the
     * order they came.
     */
    private StringBuffer errors = new StringBuffer();
    private String message = "";

    public MessagePanel() {
        text.setEditable(false);
        setViewportView(text);
        setPreferredSize(new Dimension(600, 120));
    }

    public void displayMessage(String s) {
        message = s;
        refresh();
    }

    public void displayWarning(String s) {
        addLine("#c06000", s);
    }

    public void displayError(String s) {
        addLine("red", s);
    }

    public void displaySystemError(String s) {
        addLine("purple", s);
    }

    public void clearErrors() {
        errors.setLength(0);
        refresh();
    }

    private void addLine(String colour, String s) {
        errors.append("<div style=\"color: " + colour + ";\">" + s + "</div>");
        refresh();
    }

    private void refresh() {
        // The whole page is rebuilt each time, so the current message always stays below the
        // collected lines.
        text.setText("<html><body>" + errors + "<div>" + message + "</div></body></html>");
        // Moves the caret back to the start so the view scrolls to the top, where the warnings and
        // errors are.
        text.setCaretPosition(0);
    }
}
