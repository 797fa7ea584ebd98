/*
 * Edits the results tab's table as a user would and checks that each change reaches the
 * marking-scheme model. The helpers type into a text cell, pick a combo-box value or toggle a
 * checkbox, and gather checkboxes nested anywhere in a container. The feedback helper builds a
 * fresh FeedbackViewer for student index 2 to read back what the model now holds. In these tests
 * row 2 is student s3, column 2 takes the code task's mark, column 3 the report grade and column 4
 * the non-submission tick.
 */
package lorlaRex.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

import lorlaRex.LorlaRex;
import lorlaRex.TestSupport;
import lorlaRex.feedback.FeedbackViewer;
import uk.ac.aber.users.nns.marking.AssignmentType;
import uk.ac.aber.users.nns.marking.IndividualFeedbackType;
import uk.ac.aber.users.nns.marking.TaskType;

public class StudentListViewerResultsTest {
    private LorlaRex window;
    private StudentListViewerResults tab;
    private AssignmentType essay;

    private void openDemo() throws Exception {
        File dir = TestSupport.folderWith("Demo_2026.mfax");
        window = TestSupport.open(new File(dir, "Demo_2026.mfax").getPath());
        tab = TestSupport.find(window.getContentPane(), StudentListViewerResults.class, null);
        essay = window.getMarkingScheme().getAssessment().get(0);
    }

    /**
     * Returns whether the cell editor accepted the text. A rejected edit is cancelled so the table
     * does not stay in editing mode for the next call.
     */
    private boolean type(int row, int column, String text) {
        tab.table.editCellAt(row, column);
        ((JTextField) tab.table.getEditorComponent()).setText(text);
        boolean taken = tab.table.getCellEditor().stopCellEditing();
        if (!taken) {
            tab.table.getCellEditor().cancelCellEditing();
        }
        return taken;
    }

    /**
     * A combo box gets the value directly; any other editor is taken to be a checkbox and clicked,
     * which toggles it rather than setting it to value.
     */
    private void choose(int row, int column, Object value) {
        tab.table.editCellAt(row, column);
        Component editor = tab.table.getEditorComponent();
        if (editor instanceof JComboBox) {
            ((JComboBox<?>) editor).setSelectedItem(value);
        } else {
            ((JCheckBox) editor).doClick();
        }
    }

    /**
     * Searches depth first in component order, so a checkbox's index in the list follows the
     * layout order of the container.
     */
    private static List<JCheckBox> ticks(Container container) {
        List<JCheckBox> found = new ArrayList<JCheckBox>();
        for (Component c : container.getComponents()) {
            if (c instanceof JCheckBox) {
                found.add((JCheckBox) c);
            } else if (c instanceof Container) {
                found.addAll(ticks((Container) c));
            }
        }
        return found;
    }

    @Test
    public void marksGradesCommentAndNonSubmissionGoIntoTheModel() throws Exception {
        openDemo();
        TaskType code = essay.getTasks().getTaskItem().get(0);
        TaskType report = essay.getTasks().getTaskItem().get(1);
        // A non-numeric mark is refused, and no result entry is created for s3 (the code task
        // keeps its single existing result).
        assertFalse(type(2, 2, "ten"));
        assertEquals(1, code.getResults().size());
        // An accepted mark appends a new result for s3 after the existing one, at index 1.
        assertTrue(type(2, 2, "12.5"));
        assertEquals("s3", code.getResults().get(1).getStudentId());
        assertEquals(new BigDecimal("12.5"), code.getResults().get(1).getMarks().getMark());
        choose(2, 3, "Poor");
        assertEquals("Poor", report.getResults().get(1).getMarks().getGrade());
        choose(2, 4, true);
        // Selecting row 2 makes the comment field edit s3's individual feedback, and also sets the
        // window's selected student and assessment.
        tab.table.changeSelection(2, 1, false, false);
        tab.comment.setText("Late but fine.");
        IndividualFeedbackType s3 = essay.getResults().get(2);
        assertEquals("s3", s3.getStudentId());
        assertTrue(s3.isNonSubmission());
        assertEquals("Late but fine.", s3.getIndividualFeedback());
        assertEquals(2, window.getCurrentSelectedStudentIndex());
        assertEquals(0, window.getCurrentSelectedAssessmentIndex());

        // Clearing the mark and choosing the empty grade leave empty result entries; cleanOptions
        // removes them, so each task is back to one result.
        assertTrue(type(2, 2, ""));
        choose(2, 3, "");
        assertNull(report.getResults().get(1).getMarks().getGrade());
        window.cleanOptions();
        assertEquals(1, code.getResults().size());
        assertEquals(1, report.getResults().size());
    }

    @Test
    public void tickedFeedbackReachesTheStudentsFeedback() throws Exception {
        openDemo();
        TaskType report = essay.getTasks().getTaskItem().get(1);
        choose(2, 3, "Good");
        tab.table.changeSelection(2, 3, false, false);
        tab.comment.setText("Keep going.");
        // The optional-feedback button opens the window's entry dialog, whose checkboxes and text
        // area are used below.
        TestSupport.find(tab, JButton.class, "Optional feedback...").doClick();
        Container entry = window.AdditionalFeedbackEntryResults.getContentPane();
        ticks(entry).get(0).doClick(); // Nice diagrams.
        ticks(entry).get(1).doClick(); // See me about references.
        TestSupport.find(entry, JTextArea.class, null).setText("Cite your sources.");
        // Add stores the typed text as a further feedback item, and it then shows in s3's feedback
        // along with the ticked items.
        TestSupport.find(entry, JButton.class, "Add").doClick();
        String text = feedback();
        for (String part : Arrays.asList("Keep going.", "Nice diagrams.", "See me about references.",
                "Cite your sources.")) {
            assertTrue(text, text.contains(part));
        }
        // Unticking removes the item from s3's feedback. In the model, that item's student list
        // goes back to s1 alone.
        ticks(entry).get(0).doClick();
        assertFalse(feedback().contains("Nice diagrams."));
        assertEquals(Arrays.asList("s1"),
                report.getMarks().getGradeItem().get(1).getOptionalFeedback().get(0).getStudentId());
    }

    @Test
    public void aMarkAloneGivesTheStudentFeedback() throws Exception {
        openDemo();
        assertTrue(type(2, 2, "18"));
        String text = feedback();
        assertFalse(text, text.contains("No marks available"));
        // With no report grade, the overall mark comes from the code mark alone: 18 out of 20
        // gives 36.0%.
        assertTrue(text, text.contains("Mark: 18/20") && text.contains("Overall Mark: 36.0%"));
    }

    private String feedback() {
        // A new viewer is built on each call, so no display option or earlier state carries over
        // between checks.
        FeedbackViewer viewer = new FeedbackViewer();
        viewer.updateView(window.getMarkingScheme());
        viewer.updateView(window.getMarkingScheme().getCohort().getStudents().get(2), essay);
        return viewer.createPlainTextFeedback();
    }
}
