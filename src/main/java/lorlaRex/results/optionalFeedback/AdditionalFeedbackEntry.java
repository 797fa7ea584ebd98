/*
 * Builds a one-column scrolling form for one student and one task each time updateView is called.
 * The form has a heading, a tick box for each optional feedback item of the grade the student got,
 * a tick box for each bespoke feedback item of the task, a text area for new bespoke feedback, and
 * Add and Close buttons. Each tick box writes straight into the studentId list of the shared
 * FeedbackType it shows, so this window has no separate apply step. The frame is reused: panel and
 * constraints persist across calls, and the panel is emptied at the start of each one.
 */
package lorlaRex.results.optionalFeedback;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import io.github.geniot.jortho.SpellChecker;

import lorlaRex.utils.Utils;

import uk.ac.aber.users.nns.marking.FeedbackType;
import uk.ac.aber.users.nns.marking.GradeType;
import uk.ac.aber.users.nns.marking.ResultType;
import uk.ac.aber.users.nns.marking.StudentType;
import uk.ac.aber.users.nns.marking.TaskType;

/**
 * The per-student feedback window of the Results tab: ticks which optional feedback items of the
 * student's grade, and which bespoke feedback of the task, apply to one student. A tick adds the
 * student's id to the item's studentId list, clearing it removes the id.
 */
@SuppressWarnings("serial")
public class AdditionalFeedbackEntry extends JFrame {
    /**
     * Shared by every row; addRow changes only gridy, so column, insets, anchor and horizontal
     * stretch set in the constructor hold for all rows.
     */
    private JPanel panel = new JPanel(new GridBagLayout());
    private GridBagConstraints constraints = new GridBagConstraints();

    public AdditionalFeedbackEntry() {
        super("Optional feedback");
        Utils.debug(panel, Color.ORANGE);
        constraints.gridx = 0;
        constraints.insets = Utils.getInsets();
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1.0;
        getContentPane().add(new JScrollPane(panel));
    }

    /**
     * Shows the window filled for this student and task.
     */
    public void updateView(StudentType student, TaskType task) {
        // The same frame is refilled for each student, so without this the rows of the previous
        // student would stay above the new ones.
        panel.removeAll();
        String grade = null;
        // The first result whose studentId matches supplies the grade; with no matching result the
        // grade stays null and only bespoke feedback is offered.
        for (ResultType result : task.getResults()) {
            if (student.getId().equals(result.getStudentId())) {
                grade = result.getMarks().getGrade();
                break;
            }
        }
        addRow(new JLabel("<html><b>" + Utils.TextToHtml(student.getName() + " (" + student.getId()
                + "), task: " + task.getName()) + "</b></html>"));
        if (grade == null) {
            addRow(new JLabel("No grade entered, so no optional feedback."));
        } else {
            addRow(new JLabel("Optional feedback for grade " + grade + ":"));
            // Grade items are matched by grade name, so every item with that name adds its
            // optional feedback, one after another.
            for (GradeType gradeItem : task.getMarks().getGradeItem()) {
                if (gradeItem.getGrade().equals(grade)) {
                    for (FeedbackType item : gradeItem.getOptionalFeedback()) {
                        addRow(tick(item, student.getId()));
                    }
                }
            }
        }
        addRow(new JLabel("Bespoke feedback for this task:"));
        for (FeedbackType item : task.getTaskFeedback()) {
            addRow(tick(item, student.getId()));
        }
        JTextArea text = new JTextArea(3, 40);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setToolTipText(Utils.makeToolTip("New bespoke feedback for this task;\n"
                + "Add ticks it for this student."));
        SpellChecker.register(text);
        addRow(new JScrollPane(text));
        JPanel buttons = new JPanel();
        JButton addButton = new JButton("Add");
        addButton.addActionListener(e -> {
            // Blank or all-whitespace text adds nothing; otherwise the trimmed text becomes a new
            // item that is already ticked for this student.
            if (!text.getText().trim().isEmpty()) {
                FeedbackType item = new FeedbackType();
                item.setFeedback(text.getText().trim());
                item.getStudentId().add(student.getId());
                task.getTaskFeedback().add(item);
                // Rebuilding shows the new item as a ticked box and creates a fresh, empty text
                // area, which clears what was typed.
                updateView(student, task);
            }
        });
        buttons.add(addButton);
        JButton close = new JButton("Close");
        // The window is hidden rather than disposed, so a later updateView can fill and show it
        // again.
        close.addActionListener(e -> setVisible(false));
        buttons.add(close);
        addRow(buttons);
        pack();
        setVisible(true);
    }

    private void addRow(JComponent component) {
        // The row index is the number of components already in the panel, so rows stack in the
        // order added: the heading gets 0 and the next row gets 1.
        constraints.gridy = panel.getComponentCount();
        panel.add(component, constraints);
    }

    private JCheckBox tick(FeedbackType item, String id) {
        // The box starts ticked when the id is already in the item's list; the fixed body width of
        // 350px makes long feedback wrap instead of widening the window.
        JCheckBox box = new JCheckBox("<html><body style='width: 350px'>"
                + Utils.TextToHtml(item.getFeedback()) + "</body></html>",
                item.getStudentId().contains(id));
        box.addActionListener(e -> {
            if (box.isSelected()) {
                // Ticking adds the id and clearing calls List.remove, which takes out the first
                // occurrence of the id.
                item.getStudentId().add(id);
            } else {
                item.getStudentId().remove(id);
            }
        });
        return box;
    }
}
