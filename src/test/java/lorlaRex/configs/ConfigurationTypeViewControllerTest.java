/*
 * Checks that edits to the passmark and covering note on the configuration tab appear in the file
 * written by Save on the overview tab.
 */
package lorlaRex.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.swing.JSpinner;
import javax.swing.JTabbedPane;

import org.junit.Test;

import lorlaRex.LorlaRex;
import lorlaRex.TestSupport;

public class ConfigurationTypeViewControllerTest {

    @Test
    public void anEditReachesTheSavedFile() throws Exception {
        File dir = TestSupport.folderWith("Demo_2026.mfax");
        LorlaRex window = TestSupport.open(new File(dir, "Demo_2026.mfax").getPath());
        ConfigurationTypeViewController tab = TestSupport.find(window, ConfigurationTypeViewController.class, null);
        assertEquals("Dear student,\n", tab.coveringNote.getText());
        JTabbedPane tabs = TestSupport.find(window, JTabbedPane.class, null);
        tabs.setSelectedComponent(tab);
        ((JSpinner.DefaultEditor) tab.passmark.getEditor()).getTextField().setText("50");
        tab.coveringNote.setText("Hello");
        // Another tab is selected before saving, as a user would do to reach the Save button.
        tabs.setSelectedIndex(0);
        OverviewTypeViewControllerTest.click(window, "Save");
        String saved = OverviewTypeViewControllerTest.read(new File(dir, "Demo_2026.mfax"));
        assertTrue(saved, saved.contains("<passmark>50</passmark>") && saved.contains("<coveringNote>Hello</coveringNote>"));
    }
}
