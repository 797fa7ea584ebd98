/*
 * Runs the feedback tab. Two single-selection lists choose an assessment and a student. Each real
 * change is copied into main's current indices, and the FeedbackViewer preview is then redrawn.
 * updateView refills the lists from a scheme and sets the updating flag, so that clearing and
 * re-selecting rows does not overwrite main's saved indices. The option controls all report to
 * actionPerformed, which copies their states into the viewer. The three mail buttons check that
 * both lists have a selection, then pass a fresh Mailer and the tutor address to the viewer.
 */
package lorlaRex.feedback;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.utils.Utils;

import uk.ac.aber.users.nns.marking.AssignmentType;
import uk.ac.aber.users.nns.marking.Markingscheme;
import uk.ac.aber.users.nns.marking.StudentType;

/**
 * The Feedback tab: an assessment and a student chosen on the left, the preview of their
 * feedback on the right, and below it the display options and the e-mail buttons.
 */
@SuppressWarnings("serial")
public class StudentListViewerFeedback extends JPanel
implements
LorlaRexTabable,
        ActionListener,
        ListSelectionListener
{
    /**
     * Holds the current assessment and student indices. updateView reads them to restore the
     * selection and valueChanged writes them.
     */
    private LorlaRex main;
    /**
     * Replaced by each updateView. showFeedback uses list positions as indices into this scheme,
     * so the lists must always be filled from the same scheme.
     */
    private Markingscheme markingScheme;
    private FeedbackViewer feedbackViewer = new FeedbackViewer();
    // package access: the tests drive these
    JList<String> assessmentList = new JList<String>();
    /**
     * Each entry reads "name (id)" and follows cohort order, so a row index is also an index into
     * getCohort().getStudents().
     */
    JList<String> studentList = new JList<String>();
    JCheckBox allStudents = new JCheckBox("All students");
    JCheckBox html = new JCheckBox("HTML");
    JCheckBox taskMarks = new JCheckBox("Task marks");
    /**
     * Starts selected, and the three radio buttons share a ButtonGroup, so one of them is always
     * selected.
     */
    JRadioButton mark = new JRadioButton("Mark", true);
    JRadioButton coarseGrade = new JRadioButton("Coarse grade");
    JRadioButton fineGrade = new JRadioButton("Fine grade");
    private JButton mailStudent = new JButton("E-mail student");
    private JButton mailAllStudents = new JButton("E-mail all students");
    private JButton mailTutor = new JButton("E-mail summary to tutor");
    /**
     * While true, valueChanged ignores every list event.
     */
    private boolean updating = false; // refilling the lists must not move the shared selection

    /**
     * Both lists stay empty until updateView is called.
     */
    public StudentListViewerFeedback(LorlaRex main, Markingscheme markingScheme) {
        this.main = main;
        this.markingScheme = markingScheme;
        setLayout(new GridBagLayout());
        Utils.debug(this, Color.CYAN);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = Utils.getInsets();
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridx = 0;
        constraints.gridy = 0;
        add(new JLabel("Assessment"), constraints);
        constraints.gridy = 1;
        // The extra height is split 0.3 to 0.7 between the assessment list and the student list.
        constraints.weighty = 0.3;
        add(list(assessmentList, "Choose the assessment whose feedback is shown"), constraints);
        constraints.gridy = 2;
        constraints.weighty = 0;
        add(new JLabel("Student"), constraints);
        constraints.gridy = 3;
        constraints.weighty = 0.7;
        add(list(studentList, "Choose the student whose feedback is shown"), constraints);

        constraints.gridx = 1;
        constraints.gridy = 0;
        // The viewer spans rows 0 to 3, beside both labels and lists, and weightx 1.0 gives it all
        // the extra width.
        constraints.gridheight = 4;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        add(feedbackViewer, constraints);
        JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
        Utils.debug(options, Color.ORANGE);
        addButton(options, allStudents, "Show the feedback of every student");
        addButton(options, html, "Show and send the feedback as HTML as well as plain text");
        addButton(options, taskMarks, "Show the mark of each grade-based task");
        options.add(new JLabel("  Assessment as:"));
        ButtonGroup group = new ButtonGroup();
        // Each radio button also reports to actionPerformed, which reads all three.
        for (JRadioButton button : new JRadioButton[] { mark, coarseGrade, fineGrade }) {
            group.add(button);
            addButton(options, button, "Show the assessment's overall result as a percentage,\n"
                    + "a coarse grade or a fine grade");
        }
        JPanel mail = new JPanel(new FlowLayout(FlowLayout.LEFT));
        Utils.debug(mail, Color.ORANGE);
        addButton(mail, mailStudent, "E-mail the feedback to the chosen student,\n"
                + "with a copy to the tutor");
        addButton(mail, mailAllStudents, "E-mail each student their feedback,\n"
                + "after a summary to the tutor");
        addButton(mail, mailTutor, "E-mail the feedback of all students to the tutor");
        constraints.gridx = 0;
        constraints.gridy = 4;
        // The options and mail rows span both columns. gridheight is reset to 1 because the same
        // constraints object still carries the viewer's height of 4.
        constraints.gridwidth = 2;
        constraints.gridheight = 1;
        constraints.weighty = 0;
        add(options, constraints);
        constraints.gridy = 5;
        add(mail, constraints);
    }

    /**
     * Single selection makes getSelectedIndex the only choice in the list. Both lists share this
     * panel's valueChanged, which tells them apart by event source.
     */
    private JScrollPane list(JList<String> list, String toolTip) {
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setToolTipText(Utils.makeToolTip(toolTip));
        list.addListSelectionListener(this);
        JScrollPane scrollPane = new JScrollPane(list);
        scrollPane.setPreferredSize(new Dimension(180, 100));
        return scrollPane;
    }

    /**
     * Every button shares this panel's actionPerformed, which tells them apart by event source.
     */
    private void addButton(JPanel panel, AbstractButton button, String toolTip) {
        button.setToolTipText(Utils.makeToolTip(toolTip));
        button.addActionListener(this);
        panel.add(button);
    }

    /**
     * Hands the scheme to the preview and fills both lists, keeping LorlaRex's current assessment
     * and student chosen.
     */
    public void updateView(Markingscheme markingScheme) {
        this.markingScheme = markingScheme;
        feedbackViewer.updateView(markingScheme);
        Vector<String> assessments = new Vector<String>();
        for (AssignmentType assignment : markingScheme.getAssessment()) {
            assessments.add(assignment.getName());
        }
        Vector<String> students = new Vector<String>();
        for (StudentType student : markingScheme.getCohort().getStudents()) {
            students.add(student.getName() + " (" + student.getId() + ")");
        }
        // setListData replaces the model, which clears the selection and fires events, and
        // setSelectedIndex fires more. Without this flag those events would write -1 or interim
        // indices into main.
        updating = true;
        assessmentList.setListData(assessments);
        studentList.setListData(students);
        // An index past the end of the new data leaves that list with nothing chosen.
        assessmentList.setSelectedIndex(main.getCurrentSelectedAssessmentIndex());
        studentList.setSelectedIndex(main.getCurrentSelectedStudentIndex());
        updating = false;
        // Called directly because the selection events above were ignored.
        showFeedback();
    }

    /**
     * -1 from an empty selection is passed as null. For example, assessment 1 and student 2 give
     * the second assessment and the third student of the cohort.
     */
    private void showFeedback() {
        int assessment = assessmentList.getSelectedIndex();
        int student = studentList.getSelectedIndex();
        feedbackViewer.updateView(
                student < 0 ? null : markingScheme.getCohort().getStudents().get(student),
                assessment < 0 ? null : markingScheme.getAssessment().get(assessment));
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // getValueIsAdjusting is true during a mouse drag, so only the final selection is handled.
        if (updating || e.getValueIsAdjusting()) {
            return;
        }
        // Only the two lists register this listener, so any other source is studentList.
        if (e.getSource() == assessmentList) {
            main.setCurrentSelectedAssessmentIndex(assessmentList.getSelectedIndex());
        } else {
            main.setCurrentSelectedStudentIndex(studentList.getSelectedIndex());
        }
        showFeedback();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == mailStudent || source == mailAllStudents || source == mailTutor) {
            // The check applies to all three mail buttons, including the two that cover every
            // student.
            if (assessmentList.getSelectedIndex() < 0 || studentList.getSelectedIndex() < 0) {
                Utils.MessagePanel.displayMessage("Choose an assessment and a student first");
                return;
            }
            // Read on each click, so a changed tutor address takes effect without rebuilding the
            // tab.
            String tutor = Utils.getProperty("_TUTOR_EMAIL_ADDRESS", "");
            if (source == mailStudent) {
                // A new Mailer per click reads the SMTP host and port again.
                feedbackViewer.mailStudent(new Mailer(), tutor);
            } else if (source == mailAllStudents) {
                feedbackViewer.mailAllStudents(new Mailer(), tutor);
            } else {
                feedbackViewer.mailTutor(new Mailer(), tutor);
            }
            // Returns so that a mail click does not reapply the display options below.
            return;
        }
        // The show-all setting is flipped on each click rather than taken from
        // allStudents.isSelected(), unlike the other options.
        if (source == allStudents) {
            feedbackViewer.toggleShowAllFeedback();
        }
        // Each other option is re-read from its control on every click, so the order of clicks has
        // no effect. Fine grade is passed as both setNumericalAssessmentMark and
        // setCoarseAssessmentGrade being false.
        feedbackViewer.setUseHtml(html.isSelected());
        feedbackViewer.setNumericalTaskMarks(taskMarks.isSelected());
        feedbackViewer.setNumericalAssessmentMark(mark.isSelected());
        feedbackViewer.setCoarseAssessmentGrade(coarseGrade.isSelected());
        // Redraws the preview with the options just set.
        feedbackViewer.updateView();
    }

    @Override
    public void updateModel() {
        // the tab shows and sends feedback only: nothing to write back
    }
}
