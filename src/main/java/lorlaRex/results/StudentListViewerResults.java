/*
 * Edits the results of one assessment at a time, writing every change straight into the marking
 * scheme. A combo box picks the assessment, and ResultsModel presents its students as rows and its
 * tasks as columns, reading and writing ResultType and IndividualFeedbackType records that
 * feedback and result look up by student id and create on demand. Selecting a row loads that
 * student's comment into the text area, and each edit of the text is written back at once. The
 * updating flag marks changes made by the code rather than by the user. The selected assessment
 * and student indices are kept in main so the choice survives a refresh.
 */
package lorlaRex.results;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

import io.github.geniot.jortho.SpellChecker;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.configs.OverviewTypeViewController;
import lorlaRex.results.optionalFeedback.AdditionalFeedbackEntry;
import lorlaRex.utils.Utils;

import uk.ac.aber.users.nns.marking.AssignmentType;
import uk.ac.aber.users.nns.marking.GradeType;
import uk.ac.aber.users.nns.marking.IndividualFeedbackType;
import uk.ac.aber.users.nns.marking.Markingscheme;
import uk.ac.aber.users.nns.marking.ResultMarksType;
import uk.ac.aber.users.nns.marking.ResultType;
import uk.ac.aber.users.nns.marking.StudentType;
import uk.ac.aber.users.nns.marking.TaskType;

/**
 * The Results tab: each student's mark or grade for every task of one assessment, the
 * non-submission and the overall comment. Every edit goes straight into the marking scheme.
 */
@SuppressWarnings("serial")
public class StudentListViewerResults extends JPanel implements LorlaRexTabable {
    private LorlaRex main;
    private Markingscheme markingScheme;
    /**
     * Null when there is no assessment. ResultsModel then reports no rows and no columns, so
     * tasks() is never reached.
     */
    private AssignmentType assignment = null;
    /**
     * Checked by the combo listener and by commentEdited.
     */
    private boolean updating = false; // set while the view is filled, so no edit is written
    /**
     * Items follow the order of getAssessment(), so a combo index is an assessment index.
     */
    JComboBox<String> assessmentChoice = new JComboBox<String>();
    /**
     * Column 0 is the id, column 1 the name, columns 2 to n+1 the n tasks, and the last column the
     * non-submission flag.
     */
    JTable table;
    JTextArea comment = new JTextArea(4, 40);
    private ResultsModel model = new ResultsModel();

    /**
     * markingScheme stays null until updateView is called.
     */
    public StudentListViewerResults(LorlaRex main, OverviewTypeViewController overview) {
        this.main = main;
        Utils.debug(this, Color.CYAN);
        setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = Utils.getInsets();
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.gridx = 0;
        constraints.gridy = 0;
        add(new JLabel("Assessment:"), constraints);
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        assessmentChoice.setToolTipText(Utils.makeToolTip("The assessment whose results are shown"));
        // This listener also fires when updateView clears, refills and selects items; the updating
        // flag keeps those events from reaching showAssessment.
        assessmentChoice.addActionListener(e -> {
            if (!updating) {
                showAssessment(assessmentChoice.getSelectedIndex());
            }
        });
        add(assessmentChoice, constraints);

        table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setToolTipText(Utils.makeToolTip("Type a task's mark or choose its grade.\n"
                + "Empty a cell to remove the mark or grade."));
        // Row changes, including the clearing caused by a structure change, reach showStudent only
        // once the selection settles.
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showStudent();
            }
        });
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        add(new JScrollPane(table), constraints);

        constraints.gridy = 2;
        constraints.weighty = 0;
        add(new JLabel("Overall comment for the selected student:"), constraints);
        comment.setLineWrap(true);
        comment.setWrapStyleWord(true);
        // Disabled until showStudent sees a selected row.
        comment.setEnabled(false);
        comment.setToolTipText(Utils.makeToolTip("The selected student's overall comment.\n"
                + "Left empty, the assessment's default comment is used."));
        SpellChecker.register(comment);
        // Insert and remove events each write the whole text. changedUpdate reports attribute
        // changes, which a plain text area does not use.
        comment.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                commentEdited();
            }

            public void removeUpdate(DocumentEvent e) {
                commentEdited();
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        constraints.gridy = 3;
        constraints.weighty = 0.3;
        add(new JScrollPane(comment), constraints);

        JButton optional = new JButton("Optional feedback...");
        optional.setToolTipText(Utils.makeToolTip("Tick the optional and bespoke feedback\n"
                + "for the student and task of the selected cell"));
        optional.addActionListener(e -> openOptionalFeedback());
        constraints.gridy = 4;
        constraints.weighty = 0;
        // NONE keeps the button at its natural size instead of stretching it across both columns.
        constraints.fill = GridBagConstraints.NONE;
        add(optional, constraints);
    }

    /**
     * An out-of-range saved index falls back to the first assessment. For example, a saved 5 with
     * three assessments gives 0, and an empty list gives -1.
     */
    public void updateView(Markingscheme markingScheme) {
        this.markingScheme = markingScheme;
        List<AssignmentType> assessments = markingScheme.getAssessment();
        int index = main.getCurrentSelectedAssessmentIndex();
        if (index < 0 || index >= assessments.size()) {
            index = assessments.isEmpty() ? -1 : 0;
        }
        updating = true;
        // removeAllItems and addItem fire action events, which the updating flag blocks so that
        // showAssessment does not run against a half-filled combo box.
        assessmentChoice.removeAllItems();
        for (AssignmentType a : assessments) {
            assessmentChoice.addItem(a.getName());
        }
        assessmentChoice.setSelectedIndex(index);
        updating = false;
        // Called once, directly, because the combo events above were ignored.
        showAssessment(index);
    }

    /**
     * Commits a cell still being edited; every other edit is already in the model.
     */
    @Override
    public void updateModel() {
        // stopCellEditing passes the editor's value to setValueAt. If the editor refuses the
        // value, for example text in a number column, it returns false and the cell stays in
        // editing.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    private void showAssessment(int index) {
        // A pending edit is committed first so that it lands in the assessment it was typed for,
        // before assignment and the columns change.
        updateModel();
        main.setCurrentSelectedAssessmentIndex(index);
        assignment = index < 0 ? null : markingScheme.getAssessment().get(index);
        // Rebuilding the structure recreates the columns and discards any editors set earlier, so
        // the grade editors are added again afterwards.
        model.fireTableStructureChanged();
        for (int t = 0; assignment != null && t < tasks().size(); t++) {
            // A task with no maximum mark is graded. Its combo box offers a blank entry, which
            // setValueAt turns into null to remove the grade, followed by the task's grades. Task
            // t sits in column t + 2, after the id and name columns.
            if (tasks().get(t).getMarks().getMaximumMark() == null) {
                Vector<String> grades = new Vector<String>();
                grades.add("");
                for (GradeType grade : tasks().get(t).getMarks().getGradeItem()) {
                    grades.add(grade.getGrade());
                }
                table.getColumnModel().getColumn(t + 2).setCellEditor(
                        new DefaultCellEditor(new JComboBox<String>(grades)));
            }
        }
        // Restores the saved student and so triggers showStudent. An index past the last row
        // leaves nothing selected.
        int student = main.getCurrentSelectedStudentIndex();
        if (student >= 0 && student < table.getRowCount()) {
            table.setRowSelectionInterval(student, student);
        }
    }

    /**
     * Reads the feedback record without creating it, and shows an empty comment when the student
     * has none.
     */
    private void showStudent() {
        int row = table.getSelectedRow();
        IndividualFeedbackType feedback = row < 0 ? null : feedback(row, false);
        // setText fires remove and insert events; without this flag commentEdited would create a
        // feedback record just because the comment was displayed.
        updating = true;
        comment.setText(feedback == null ? "" : feedback.getIndividualFeedback());
        comment.setEnabled(row >= 0);
        updating = false;
        // A cleared selection, such as the one during a structure change, does not overwrite the
        // saved student index.
        if (row >= 0) {
            main.setCurrentSelectedStudentIndex(row);
        }
    }

    /**
     * The first keystroke for a student creates their feedback record.
     */
    private void commentEdited() {
        if (!updating && table.getSelectedRow() >= 0) {
            feedback(table.getSelectedRow(), true).setIndividualFeedback(comment.getText());
        }
    }

    private void openOptionalFeedback() {
        int row = table.getSelectedRow();
        int column = table.getSelectedColumn();
        // Task columns run from 2 to getColumnCount() - 2. With three tasks, columns 2 to 4
        // qualify, while column 5 is the non-submission column.
        if (row < 0 || column < 2 || column >= model.getColumnCount() - 1) {
            Utils.MessagePanel.displayMessage("Select a cell of a task column first");
            return;
        }
        // Commits a pending cell edit before the dialog reads the scheme.
        updateModel();
        // The dialog is created once and kept on main for reuse; it is placed relative to this tab
        // only when created.
        if (main.AdditionalFeedbackEntryResults == null) {
            main.AdditionalFeedbackEntryResults = new AdditionalFeedbackEntry();
            main.AdditionalFeedbackEntryResults.setLocationRelativeTo(this);
        }
        main.AdditionalFeedbackEntryResults.updateView(students().get(row), tasks().get(column - 2));
    }

    private List<StudentType> students() {
        return markingScheme.getCohort().getStudents();
    }

    private List<TaskType> tasks() {
        return assignment.getTasks().getTaskItem();
    }

    /**
     * Finds the first record whose student id matches, by linear search. With create set, a
     * missing record is added with an empty comment. The table has no sorter, so a view row is
     * also a cohort index.
     */
    private IndividualFeedbackType feedback(int row, boolean create) {
        String id = students().get(row).getId();
        for (IndividualFeedbackType feedback : assignment.getResults()) {
            if (id.equals(feedback.getStudentId())) {
                return feedback;
            }
        }
        if (!create) {
            return null;
        }
        IndividualFeedbackType feedback = new IndividualFeedbackType();
        feedback.setStudentId(id);
        feedback.setIndividualFeedback("");
        assignment.getResults().add(feedback);
        return feedback;
    }

    /**
     * Works like feedback, but per task; a created result gets an empty ResultMarksType to hold
     * the mark or grade.
     */
    private ResultType result(TaskType task, int row, boolean create) {
        String id = students().get(row).getId();
        for (ResultType result : task.getResults()) {
            if (id.equals(result.getStudentId())) {
                return result;
            }
        }
        if (!create) {
            return null;
        }
        ResultType result = new ResultType();
        result.setStudentId(id);
        result.setMarks(new ResultMarksType());
        task.getResults().add(result);
        return result;
    }

    /**
     * Columns: id, name, one per task, non-submission. Reads and writes the marking scheme.
     */
    private class ResultsModel extends AbstractTableModel {
        public int getRowCount() {
            return assignment == null ? 0 : students().size();
        }

        public int getColumnCount() {
            // The 3 extra columns are id, name and non-submission.
            return assignment == null ? 0 : tasks().size() + 3;
        }

        public String getColumnName(int column) {
            if (column == 0) {
                return "Id";
            } else if (column == 1) {
                return "Name";
            } else if (column == getColumnCount() - 1) {
                return "Non-submission";
            }
            return tasks().get(column - 2).getName();
        }

        /**
         * The last column is tested first, and column > 1 is tested before tasks() is indexed, so
         * the id and name columns never reach the task list.
         */
        public Class<?> getColumnClass(int column) {
            if (column == getColumnCount() - 1) {
                return Boolean.class;
            } else if (column > 1 && tasks().get(column - 2).getMarks().getMaximumMark() != null) {
                return BigDecimal.class; // the table's number editor refuses what isn't a number
            }
            return String.class;
        }

        /**
         * Id and name are read-only; every other column writes into the scheme.
         */
        public boolean isCellEditable(int row, int column) {
            return column > 1;
        }

        public Object getValueAt(int row, int column) {
            if (column == 0) {
                return students().get(row).getId();
            } else if (column == 1) {
                return students().get(row).getName();
            } else if (column == getColumnCount() - 1) {
                IndividualFeedbackType feedback = feedback(row, false);
                // A student with no feedback record reads as submitted.
                return feedback != null && feedback.isNonSubmission();
            }
            ResultType result = result(tasks().get(column - 2), row, false);
            if (result == null) {
                // A student with no result shows an empty cell.
                return null;
            }
            return getColumnClass(column) == BigDecimal.class ? result.getMarks().getMark()
                    : result.getMarks().getGrade();
        }

        public void setValueAt(Object value, int row, int column) {
            if (column == getColumnCount() - 1) {
                // Ticking or unticking the box always creates a feedback record.
                feedback(row, true).setNonSubmission((Boolean) value);
                return;
            }
            // The blank grade entry arrives as an empty string and is treated like null.
            if ("".equals(value)) {
                value = null;
            }
            TaskType task = tasks().get(column - 2);
            // Clearing a cell that has no result creates nothing.
            if (value == null && result(task, row, false) == null) {
                return;
            }
            if (value != null) {
                // A new value makes sure a feedback record exists, because the feedback shows a
                // student's marks only where that record exists.
                feedback(row, true); // the feedback shows a student's marks only where this exists
            }
            // A null value clears the mark or grade but keeps the result record.
            if (getColumnClass(column) == BigDecimal.class) {
                result(task, row, true).getMarks().setMark((BigDecimal) value);
            } else {
                result(task, row, true).getMarks().setGrade((String) value);
            }
        }
    }
}
