package lorlaRex.help;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;

/**
 * The Help tab: shows help.html, shipped beside this class.
 */
@SuppressWarnings("serial")
public class HelpPanel extends JPanel implements LorlaRexTabable {

    public HelpPanel(LorlaRex main) {
        super(new BorderLayout());
        JEditorPane text = new JEditorPane();
        text.setEditable(false);
        try {
            text.setPage(HelpPanel.class.getResource("help.html"));
        } catch (IOException e) {
            text.setText("Help text not found: " + e);
        }
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(600, 400)); // not the page's own unwrapped width
        add(scroll, BorderLayout.CENTER);
    }

    @Override
    public void updateModel() {
        // nothing to edit here
    }
}
