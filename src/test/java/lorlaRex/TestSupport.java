package lorlaRex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import lorlaRex.utils.Utils;

/**
 * Test helper: main windows on copies of the test schemes, with modal dialogs answered.
 */
public class TestSupport {
    /** The message of each dialog answered so far. */
    public static final List<String> dialogs = new CopyOnWriteArrayList<String>();
    /** The button dialogs are answered with; a dialog without it gets its first button. */
    public static volatile String answer = "Yes";
    private static Timer timer;
    /** Dialogs seen showing: each is answered a tick later, once it has reset its own answer. */
    private static final Set<Window> seen = new HashSet<Window>();

    /** A fresh folder, made the working folder, holding a copy of each named test file. */
    public static File folderWith(String... resources) throws IOException {
        File dir = Files.createTempDirectory("lorlarex").toFile();
        for (String name : resources) {
            try (InputStream in = TestSupport.class.getResourceAsStream("/" + name)) {
                Files.copy(in, new File(dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Utils.WorkingDir = dir.getPath();
        Utils.loadProperties();
        return dir;
    }

    /** The main window as main() builds it, on these command-line arguments. */
    public static LorlaRex open(String... args) {
        dialogs.clear();
        answer = "Yes";
        if (timer == null) {
            timer = new Timer(100, e -> answerDialogs());
            timer.start();
        }
        return new LorlaRex(args);
    }

    /** The HTML of the message area, with each run of white space made one space. */
    public static String messages() {
        return ((JEditorPane) Utils.MessagePanel.getViewport().getView()).getText().replaceAll("\\s+", " ");
    }

    private static void answerDialogs() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && !seen.add(window)) {
                JOptionPane pane = find((JDialog) window, JOptionPane.class, null);
                if (pane == null) {
                    continue;
                }
                dialogs.add(String.valueOf(pane.getMessage()));
                JButton button = find(pane, JButton.class, answer);
                (button != null ? button : find(pane, JButton.class, null)).doClick();
            }
        }
    }

    /** The first component of that class inside the container, with that text when given. */
    public static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (text == null || c instanceof JButton
                    && text.equals(((JButton) c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T inner = find((Container) c, type, text);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }
}
