/*
 * Drives the assessment tab through its own buttons and text fields on a copy of the demo scheme.
 * Text typed into a field reaches the model at once, with no separate apply step. The tests check
 * running totals and number errors in the message area, values that survive a save and reopen,
 * selection restored by updateView, and a covering note that is set and then cleared. They also
 * check optional feedback items that are added and removed through the feedback window of the
 * selected grade.
 */
package lorlaRex.assessment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.Test;

import lorlaRex.LorlaRex;
import lorlaRex.TestSupport;
import lorlaRex.additionalFeedback.AdditionalFeedback;

import uk.ac.aber.users.nns.marking.AssignmentType;
import uk.ac.aber.users.nns.marking.GradeType;
import uk.ac.aber.users.nns.marking.TaskType;

public class AssignmentListViewerAssessmentTest {
    private LorlaRex window;
    private AssignmentListViewerAssessment tab;

    /**
     * The tab is found as the first AssignmentListViewerAssessment in the main window's component
     * tree.
     */
    private void openDemo() throws Exception {
        File dir = TestSupport.folderWith("Demo_2026.mfax");
        window = TestSupport.open(new File(dir, "Demo_2026.mfax").getPath());
        tab = TestSupport.find(window, AssignmentListViewerAssessment.class, null);
    }

    private void click(String button) {
        TestSupport.find(tab, JButton.class, button).doClick();
    }

    @Test
    public void definesAnAssessmentWithTasksAndGrades() throws Exception {
        openDemo();
        click("Add assessment");
        tab.assessmentName.setText("Exam");
        tab.assessmentPercentage.setText("50");
        click("Add task");
        tab.taskName.setText("Paper");
        tab.taskPercentage.setText("60");
        tab.maximumMark.setText("30");
        click("Add task");
        tab.taskName.setText("Viva");
        // A non-numeric percentage is reported in the message area; the valid 40 typed next
        // replaces it.
        tab.taskPercentage.setText("4x");
        assertTrue(TestSupport.messages().contains("'4x' is not a number"));
        tab.taskPercentage.setText("40");
        click("Add grade");
        tab.gradeName.setText("Pass");
        tab.gradeMark.setText("10");
        tab.gradeFeedback.setText("Fine.");
        // The running total for the new assessment is Paper's 60 plus Viva's 40.
        assertTrue(TestSupport.messages().contains("'Exam': 60.0 + 40.0 = 100%"));
        // The task added last stays selected, so the grade fields edit Viva.
        assertEquals("Viva", tab.taskList.getSelectedValue());

        window.marshalMarkingScheme();
        LorlaRex again = TestSupport.open(window.getFilePathOnly() + window.getFileNameOnly());
        AssignmentType exam = again.getMarkingScheme().getAssessment().get(1);
        assertEquals("Exam", exam.getName());
        assertEquals(new BigDecimal(50), exam.getPercentage());
        // A covering note never typed is absent after reload, not stored as an empty string.
        assertNull(exam.getCoveringNote());
        TaskType paper = exam.getTasks().getTaskItem().get(0);
        TaskType viva = exam.getTasks().getTaskItem().get(1);
        assertEquals(new BigDecimal(30), paper.getMarks().getMaximumMark());
        // Only Paper had a maximum mark typed, so Viva has none and is marked by grades.
        assertNull(viva.getMarks().getMaximumMark());
        assertEquals(new BigDecimal(40), viva.getPercentage());
        GradeType pass = viva.getMarks().getGradeItem().get(0);
        // The three grade fields are joined into one string so a single assertion checks all of
        // them.
        assertEquals("Pass Fine. 10", pass.getGrade() + " " + pass.getFeedback() + " " + pass.getMark());
    }

    @Test
    public void selectionSurvivesAndRemovingATaskRemovesIt() throws Exception {
        openDemo();
        tab.assessmentList.setSelectedIndex(0);
        tab.taskList.setSelectedIndex(1);
        tab.gradeList.setSelectedIndex(1);
        // The selected indices are kept by the window, and updateView uses them to restore the
        // selection and fill the fields.
        assertEquals(1, window.getCurrentSelectedGradeIndex());
        tab.updateView(window.getMarkingScheme().getAssessment());
        assertEquals("Report", tab.taskName.getText());
        assertEquals("Good", tab.gradeName.getText());

        tab.coveringNote.setText("Hello");
        assertEquals("Hello", window.getMarkingScheme().getAssessment().get(0).getCoveringNote());
        // Clearing the field stores null rather than an empty string.
        tab.coveringNote.setText("");
        assertNull(window.getMarkingScheme().getAssessment().get(0).getCoveringNote());

        // This removes the selected task at index 1, Report, which leaves only Code and drops
        // Essay's total to 40%.
        click("Remove task");
        AssignmentType essay = window.getMarkingScheme().getAssessment().get(0);
        assertEquals(1, essay.getTasks().getTaskItem().size());
        assertEquals("Code", essay.getTasks().getTaskItem().get(0).getName());
        assertEquals(1, tab.taskList.getModel().getSize());
        assertTrue(TestSupport.messages().contains("'Essay': 40.0 = 40%"));

        // An index past the end of the task list leaves no task selected and disables the task
        // fields rather than failing.
        window.setCurrentSelectedTaskIndex(3);
        tab.updateView(window.getMarkingScheme().getAssessment());
        assertEquals(-1, tab.taskList.getSelectedIndex());
        assertFalse(tab.taskName.isEnabled());
    }

    @Test
    public void optionalFeedbackItemsAreKeptOnTheirGrade() throws Exception {
        openDemo();
        tab.assessmentList.setSelectedIndex(0);
        tab.taskList.setSelectedIndex(1);
        tab.gradeList.setSelectedIndex(1);
        // Opens the feedback window for Essay, Report, grade Good, which already holds one item.
        click("Optional feedback...");
        AdditionalFeedback feedback = window.AdditionalFeedbackWindowAssignment;
        JList<?> list = TestSupport.find(feedback.getContentPane(), JList.class, null);
        assertEquals("Nice diagrams.", list.getModel().getElementAt(0));
        // Add appends an item at once, and text typed afterwards edits that item directly, so the
        // list length is 2 before anything else is pressed.
        TestSupport.find(feedback.getContentPane(), JButton.class, "Add").doClick();
        TestSupport.find(feedback.getContentPane(), JTextArea.class, null).setText("Tidy code.");
        GradeType good = window.getMarkingScheme().getAssessment().get(0).getTasks().getTaskItem().get(1)
                .getMarks().getGradeItem().get(1);
        assertEquals(2, good.getOptionalFeedback().size());
        assertEquals("Tidy code.", good.getOptionalFeedback().get(1).getFeedback());
        list.setSelectedIndex(0);
        // Removing the first item moves the added one to index 0.
        TestSupport.find(feedback.getContentPane(), JButton.class, "Remove").doClick();
        assertEquals("Tidy code.", good.getOptionalFeedback().get(0).getFeedback());
        assertEquals(1, good.getOptionalFeedback().size());
        // The window is disposed so it cannot be found by searches in later tests.
        feedback.dispose();
    }
}
