/*
 * Checks the plain-text feedback that a FeedbackViewer builds for one student and one assessment
 * of the demo scheme, and whether it raises warnings. The viewer is given the whole scheme first
 * and is then pointed at a student and an assessment. Each later call to createPlainTextFeedback
 * reads the model as it stands, so the test edits marks and display options in place between
 * calls. The cases are a numeric mark, coarse and fine letter grades, a non-submission, a student
 * with no marks and a grade that the scheme lacks.
 */
package lorlaRex.feedback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import lorlaRex.LorlaRex;
import lorlaRex.TestSupport;

import uk.ac.aber.users.nns.marking.AssignmentType;
import uk.ac.aber.users.nns.marking.ResultMarksType;
import uk.ac.aber.users.nns.marking.StudentType;

public class FeedbackViewerTest {

    @Test
    public void marksGradesAndWarnings() throws Exception {
        File dir = TestSupport.folderWith("Demo_2026.mfax");
        LorlaRex window = TestSupport.open(new File(dir, "Demo_2026.mfax").getPath());
        AssignmentType essay = window.getMarkingScheme().getAssessment().get(0);
        List<StudentType> students = window.getMarkingScheme().getCohort().getStudents();
        FeedbackViewer viewer = new FeedbackViewer();
        viewer.updateView(window.getMarkingScheme());

        viewer.updateView(students.get(0), essay);
        assertTrue(viewer.createPlainTextFeedback().contains("Overall Mark: 42.0%."));
        assertFalse(viewer.CheckFeedbackForWarnings());
        ResultMarksType code = essay.getTasks().getTaskItem().get(0).getResults().get(0).getMarks();
        code.setMark(new BigDecimal("13.75")); // 27.5 + 12 = 39.5, which rounds to 40
        // The default locale is saved and restored in finally, because it is JVM-wide and other
        // tests would see the German setting.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a comma decimal separator
        try {
            // The expected text still has a dot under the German locale, so this checks that the
            // overall mark is not formatted with the default locale.
            assertTrue(viewer.createPlainTextFeedback().contains("Overall Mark: 39.5%."));
        } finally {
            Locale.setDefault(locale);
        }
        // With the numeric mark off, 39.5 is shown as a letter: the coarse grade D, and the fine
        // grade D- once coarse grading is also off.
        viewer.setNumericalAssessmentMark(false);
        assertTrue(viewer.createPlainTextFeedback().contains("Overall Mark: D."));
        viewer.setCoarseAssessmentGrade(false);
        assertTrue(viewer.createPlainTextFeedback().contains("Overall Mark: D-."));
        code.setMark(new BigDecimal("13.5")); // 39
        // Going from 39.5 to 39 moves the fine grade from D- to E, so 39.5 is the lowest total
        // tried that still gets D-.
        assertTrue(viewer.createPlainTextFeedback().contains("Overall Mark: E."));

        viewer.updateView(students.get(1), essay);
        String nonSubmission = viewer.createPlainTextFeedback();
        assertTrue(nonSubmission.contains("noted as a non submission"));
        assertFalse(nonSubmission.contains("Overall Mark"));
        // A non-submission is reported as such without an overall mark, and this is not treated as
        // a warning.
        assertFalse(viewer.CheckFeedbackForWarnings());

        viewer.updateView(students.get(2), essay);
        assertTrue(viewer.createPlainTextFeedback().contains("No marks available"));
        assertTrue(TestSupport.messages().contains("Student Cy Dow has no marks!"));
        // A student with no marks gives both a user message and a warning.
        assertTrue(viewer.CheckFeedbackForWarnings());

        viewer.updateView(students.get(0), essay);
        // Giving the report task a grade name that the scheme does not define makes the feedback
        // report a problem and names the student in the message.
        essay.getTasks().getTaskItem().get(1).getResults().get(0).getMarks().setGrade("Great");
        assertTrue(viewer.CheckFeedbackForWarnings());
        assertTrue(viewer.createPlainTextFeedback().contains("There was a problem with the mark"));
        assertTrue(TestSupport.messages().contains("Grade not found: Great for Ann Lee"));
        essay.getTasks().getTaskItem().get(1).getResults().get(0).getMarks().setGrade(null);
        assertTrue(viewer.CheckFeedbackForWarnings()); // neither a mark nor a grade
    }
}
