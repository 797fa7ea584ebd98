/*
 * Tests the overview tab. They check that Save names the file from the scheme name and year, that
 * New starts an empty scheme, that Open reads the file picked in a chooser, and that a CSV student
 * list is imported. A file chooser blocks its caller until answered, so choose must be called
 * before the click that opens one, and its timer then answers the chooser from the event thread.
 * The click, tab and read helpers are package-level so the configuration test can reuse them.
 */
package lorlaRex.configs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.Timer;

import org.junit.Test;

import lorlaRex.LorlaRex;
import lorlaRex.TestSupport;

import uk.ac.aber.users.nns.marking.ConfigurationType;
import uk.ac.aber.users.nns.marking.StudentType;

public class OverviewTypeViewControllerTest {

    /** Answers the next file chooser with f, or cancels it when f is null. */
    static void choose(File f) {
        // The timer is created without a listener so that the lambda added next can refer to the
        // timer and stop it.
        Timer timer = new Timer(100, null);
        timer.addActionListener(e -> {
            for (Window w : Window.getWindows()) {
                // Only windows on screen are searched, so a hidden window left over from an
                // earlier chooser is skipped.
                JFileChooser chooser = w.isShowing() ? TestSupport.find(w, JFileChooser.class, null) : null;
                if (chooser != null) {
                    // The timer stops at the first chooser found, so a later chooser in the same
                    // test is not answered by accident.
                    timer.stop();
                    chooser.setSelectedFile(f);
                    if (f == null) {
                        chooser.cancelSelection();
                    } else {
                        chooser.approveSelection();
                    }
                }
            }
        });
        timer.start();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    static void click(LorlaRex window, String button) {
        TestSupport.find(tab(window), JButton.class, button).doClick();
    }

    static OverviewTypeViewController tab(LorlaRex window) {
        return TestSupport.find(window, OverviewTypeViewController.class, null);
    }

    @Test
    public void saveWritesNameUnderscoreYearInTheSchemesFolder() throws Exception {
        File dir = TestSupport.folderWith("Demo_2026.mfax");
        LorlaRex window = TestSupport.open(new File(dir, "Demo_2026.mfax").getPath());
        tab(window).schemeName.setText("Tut");
        tab(window).year.setText("2027");
        click(window, "Save");
        // The file name is the scheme name, an underscore and the year: Tut and 2027 give
        // Tut_2027.mfax in the scheme's folder.
        assertTrue(read(new File(dir, "Tut_2027.mfax")).contains("<year>2027</year>"));

        click(window, "New");
        assertEquals("", tab(window).year.getText());
        assertTrue(window.getMarkingScheme().getCohort().getStudents().isEmpty());
        tab(window).schemeName.setText("Fresh");
        tab(window).year.setText("2030");
        // The new scheme has no folder yet, so Save asks for one in a chooser, which this call
        // answers with the test folder.
        choose(dir);
        click(window, "Save");
        assertTrue(read(new File(dir, "Fresh_2030.mfax")).contains("<year>2030</year>"));

        // Copied into the process's current folder, so the file has to be deleted afterwards.
        File flat = new File("Demo_2026.mfax"); // opened without a folder: in the test's own folder
        Files.copy(new File(dir, "Demo_2026.mfax").toPath(), flat.toPath());
        try {
            // A bare file name gives an empty folder part, so the folder part and the file name
            // together are just the name.
            window = TestSupport.open("Demo_2026.mfax");
            tab(window).moduleName.setText("Flat");
            click(window, "Save");
            assertEquals("Demo_2026.mfax", window.getFilePathOnly() + window.getFileNameOnly());
            assertTrue(read(flat).contains("<moduleName>Flat</moduleName>"));
        } finally {
            flat.delete();
        }
    }

    @Test
    public void openReadsTheChosenScheme() throws Exception {
        File dir = TestSupport.folderWith("Demo_2026.mfax");
        // With no arguments the window opens with no scheme loaded.
        LorlaRex window = TestSupport.open();
        choose(new File(dir, "Demo_2026.mfax"));
        click(window, "Open...");
        assertEquals("CS101", tab(window).moduleCode.getText());
        assertEquals("2026", tab(window).year.getText());
        assertEquals(3, window.getMarkingScheme().getCohort().getStudents().size());
    }

    @Test
    public void studentListImportAddsOrUpdatesAndSaysWhatItSkips() throws Exception {
        File dir = TestSupport.folderWith("Demo_2026.mfax");
        Files.write(new File(dir, "students.csv").toPath(),
                "Name,Mail,Id\n\"Lee, Ann\",ann.lee@uni.example,s1\nDi Fox,di,s4\nNo Id,x,\n".getBytes());
        LorlaRex window = TestSupport.open(new File(dir, "Demo_2026.mfax").getPath());
        ConfigurationType config = window.getMarkingScheme().getConfigurations();
        // The column numbers start at 1 and follow the CSV header: name is column 1, mail is
        // column 2 and id is column 3.
        config.setStudentListIdColumn(3);
        config.setStudentListNameColumn(1);
        config.setStudentListEmailColumn(2);
        click(window, "Load student list");
        // The first import adds s4 to the demo's three students. The second import finds both ids
        // already present, so it reports 0 added and 2 updated, and the total stays at 4.
        click(window, "Load student list");
        List<StudentType> students = window.getMarkingScheme().getCohort().getStudents();
        assertEquals(4, students.size());
        assertEquals("Lee, Ann", students.get(0).getName());
        // The email is stored as only the text before the @, as this assertion expects.
        assertEquals("ann.lee", students.get(0).getEmail());
        assertEquals("Di Fox", students.get(3).getName());
        assertTrue(TestSupport.messages().contains("0 students added, 2 updated"));
        // The skipped row is the fourth line of the file, counting the header as the first.
        assertTrue(TestSupport.messages().contains("without a student id, skipped: 4"));

        config.setStudentListName("none.csv");
        // No file named none.csv exists, so the chooser that appears is cancelled, and the message
        // area still names the missing file.
        choose(null);
        click(window, "Load student list");
        assertTrue(TestSupport.messages().contains("Can't find student list file none.csv"));
    }
}
