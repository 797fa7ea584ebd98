/*
 * Runs the main window against a copy of the demo scheme, which TestSupport places in a fresh
 * temporary folder for each test. TestSupport also answers modal dialogs and records their
 * messages. The tests cover opening, a byte-identical save and reopen, the dialogs shown for
 * missing and corrupt files, saving a renamed scheme under its file name, cleanOptions, and the
 * summary percentages. Checks on messages search the message area's HTML with whitespace runs
 * collapsed to single spaces.
 */
package lorlaRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.Test;

import uk.ac.aber.users.nns.marking.AssignmentType;
import uk.ac.aber.users.nns.marking.ResultType;
import uk.ac.aber.users.nns.marking.TaskType;

public class LorlaRexTest {

    /**
     * Each call makes a new temporary folder and makes it WorkingDir, so no test sees files or
     * settings written by another.
     */
    private LorlaRex openDemo() throws Exception {
        File dir = TestSupport.folderWith("Demo_2026.mfax");
        return TestSupport.open(new File(dir, "Demo_2026.mfax").getPath());
    }

    @Test
    public void opensTheSchemeNamedOnTheCommandLine() throws Exception {
        LorlaRex window = openDemo();
        assertEquals("Demo", window.getMarkingScheme().getOverview().getMarkingSchemeName());
        AssignmentType essay = window.getMarkingScheme().getAssessment().get(0);
        assertEquals(2, essay.getTasks().getTaskItem().size());
        assertEquals(3, window.getMarkingScheme().getCohort().getStudents().size());
        // Opening a valid scheme whose name matches its file raises no dialog.
        assertTrue(TestSupport.dialogs.isEmpty());
        assertTrue(TestSupport.messages().contains("Demo_2026.mfax"));
    }

    @Test
    public void savedSchemeReopensTheSame() throws Exception {
        LorlaRex window = openDemo();
        window.getMarkingScheme().getOverview().setModuleName("Edited");
        // This save writes the edited scheme, and reopening it and saving again must produce
        // exactly the same bytes, so a load and save cycle loses or reorders nothing.
        window.marshalMarkingScheme();
        String path = window.getFilePathOnly() + window.getFileNameOnly();
        assertTrue(TestSupport.messages().contains("File written as"));
        String saved = new String(Files.readAllBytes(new File(path).toPath()));
        LorlaRex again = TestSupport.open(path);
        assertEquals("Edited", again.getMarkingScheme().getOverview().getModuleName());
        again.marshalMarkingScheme();
        assertEquals(saved, new String(Files.readAllBytes(new File(path).toPath())));
        assertEquals(2, again.getMarkingScheme().getAssessment().get(0).getResults().size());
    }

    @Test
    public void failedOpensSayWhy() throws Exception {
        File dir = TestSupport.folderWith("Demo_2026.mfax");
        String demo = new String(Files.readAllBytes(new File(dir, "Demo_2026.mfax").toPath()));
        // Each open clears the dialog list, so index 0 is always the first dialog shown by this
        // open.
        TestSupport.open(new File(dir, "Missing.mfax").getPath());
        assertTrue(TestSupport.dialogs.get(0).startsWith("Can't find file"));

        Files.write(new File(dir, "Corrupt.mfax").toPath(), "<markingscheme><overview>".getBytes());
        TestSupport.open(new File(dir, "Corrupt.mfax").getPath());
        assertTrue(TestSupport.dialogs.get(0).startsWith("Invalid or corrupted file"));

        // Removing the version element leaves well-formed XML that fails validation. The file is
        // then opened without its extension and still resolves to the .mfax file, with only a
        // message reporting the problem.
        Files.write(new File(dir, "Demo_2026.mfax").toPath(),
                demo.replace("<version>1</version>", "").getBytes());
        LorlaRex invalid = TestSupport.open(new File(dir, "Demo_2026").getPath());
        assertTrue(TestSupport.messages().contains("is incomplete"));
        assertEquals("Demo_2026.mfax", invalid.getFileNameOnly());
    }

    @Test
    public void renamedSchemeIsSavedUnderItsFileName() throws Exception {
        File dir = TestSupport.folderWith("Demo_2026.mfax");
        File other = new File(dir, "Other_2026.mfax");
        Files.copy(new File(dir, "Demo_2026.mfax").toPath(), other.toPath());
        LorlaRex renamed = TestSupport.open(other.getPath());
        // The file name Other_2026 disagrees with the Demo name stored inside, so a dialog says
        // the scheme will be saved under the file name, and the scheme name becomes Other.
        assertTrue(TestSupport.dialogs.get(0).contains("saved as: \nOther_2026.mfax"));
        assertEquals("Other", renamed.getMarkingScheme().getOverview().getMarkingSchemeName());
        // The file is deleted first, so its existence afterwards proves that Save wrote it again.
        other.delete();
        TestSupport.find(renamed.getContentPane(), JButton.class, "Save").doClick();
        assertEquals("Other_2026.mfax", renamed.getFileNameOnly());
        assertTrue(other.exists());
    }

    @Test
    public void cleanOptionsWarnsFixesAndRefuses() throws Exception {
        LorlaRex window = openDemo();
        AssignmentType essay = window.getMarkingScheme().getAssessment().get(0);
        TaskType code = essay.getTasks().getTaskItem().get(0);
        TaskType report = essay.getTasks().getTaskItem().get(1);
        // Code gets a grade item borrowed from Report, a zero percentage and a result without
        // marks. cleanOptions must warn about the zero share, drop the grades, and leave one
        // result.
        code.getMarks().getGradeItem().add(report.getMarks().getGradeItem().get(0));
        code.setPercentage(BigDecimal.ZERO);
        ResultType empty = new ResultType();
        empty.setStudentId("s3");
        empty.setMarks(new uk.ac.aber.users.nns.marking.ResultMarksType());
        code.getResults().add(empty);
        // A true return means the scheme passes once the fixes are made; the warnings only go to
        // the message area.
        assertTrue(window.cleanOptions());
        assertTrue(code.getMarks().getGradeItem().isEmpty());
        assertEquals(1, code.getResults().size());
        assertTrue(TestSupport.messages().contains("'Code' contributes zero percent"));

        report.getMarks().getGradeItem().clear();
        // A task with neither grades nor a maximum mark cannot be fixed automatically, so
        // cleanOptions refuses and returns false.
        assertFalse(window.cleanOptions());
        assertTrue(TestSupport.messages().contains("does not have grades (or maximum mark)"));
    }

    @Test
    public void summaryTotalsTheShares() throws Exception {
        LorlaRex window = openDemo();
        AssignmentType second = new AssignmentType();
        second.setName("Exam");
        second.setPercentage(new BigDecimal(50));
        second.setTasks(new uk.ac.aber.users.nns.marking.TaskListType());
        TaskType only = new TaskType();
        only.setPercentage(new BigDecimal(100));
        second.getTasks().getTaskItem().add(only);
        window.getMarkingScheme().getAssessment().add(second);
        String summary = window.getSummary();
        // The demo assessment's 100 and the added exam's 50 sum to 150%. Essay's tasks give 40 +
        // 20 = 60%.
        assertTrue(summary, summary.contains("100.0 + 50.0") && summary.contains("= 150%"));
        assertTrue(summary, summary.contains("allocatable marks ignoring task/assignment choices: 110%"));
        assertTrue(summary, summary.contains("'Essay': 40.0 + 20.0") && summary.contains("= 60%"));
    }
}
