/*
 * The Assessments tab, where a three-level hierarchy is edited: the assessments list, the tasks of
 * the selected assessment, and the grades of the selected task. The selected indices are held by
 * LorlaRex. Each list selection stores its index there through onSelect, and updateView then
 * resolves the indices into the assessment, task and grade fields and fills the lists and text
 * fields. Every keystroke in a field calls edited, which writes all fields back through
 * updateModel and refreshes the summary message. The loading flag stops updateView's own setText
 * and selection calls from being taken as user edits. The add and remove buttons change the lists
 * in place, set the new index on LorlaRex, and then redraw through changed.
 */
package lorlaRex.assessment;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import io.github.geniot.jortho.SpellChecker;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.additionalFeedback.AdditionalFeedback;
import lorlaRex.utils.Utils;

import uk.ac.aber.users.nns.marking.AssignmentType;
import uk.ac.aber.users.nns.marking.GradeType;
import uk.ac.aber.users.nns.marking.ObjectFactory;
import uk.ac.aber.users.nns.marking.TaskType;

/**
 * The Assessments tab: the module's assessments, the tasks of the selected assessment and the
 * grades of the selected task. Every edit goes straight into the marking scheme.
 */
@SuppressWarnings("serial")
public class AssignmentListViewerAssessment extends JPanel implements LorlaRexTabable, DocumentListener {
    private LorlaRex main;
    private ObjectFactory factory = new ObjectFactory();
    /**
     * The live list from the marking scheme. The add and remove buttons change it directly, and it
     * is handed back to updateView whenever the tab is redrawn.
     */
    private List<AssignmentType> assessments;
    // The items shown in the fields, null when nothing is selected.
    private AssignmentType assessment;
    private TaskType task;
    private GradeType grade;
    /**
     * Guards the document and selection listeners. Without it, the setText calls in updateView
     * would fire edited and write half-filled fields back into the scheme.
     */
    private boolean loading = false; // set while updateView fills the components
    JList<String> assessmentList = newList(), taskList = newList(), gradeList = newList();
    JTextField assessmentName = new JTextField(), assessmentDescription = new JTextField(),
            assessmentPercentage = new JTextField(), taskName = new JTextField(),
            taskDescription = new JTextField(), taskPercentage = new JTextField(),
            maximumMark = new JTextField(), gradeName = new JTextField(), gradeMark = new JTextField();
    JTextArea coveringNote = area(), defaultFeedback = area(), gradeFeedback = area();
    private JButton addAssessment = new JButton("Add assessment"), removeAssessment = new JButton("Remove assessment"),
            addTask = new JButton("Add task"), removeTask = new JButton("Remove task"),
            addGrade = new JButton("Add grade"), removeGrade = new JButton("Remove grade"),
            optionalFeedback = new JButton("Optional feedback...");

    public AssignmentListViewerAssessment(LorlaRex main) {
        this.main = main;
        setLayout(new GridBagLayout());
        Utils.debug(this, Color.CYAN);
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        add(section("Assessments", assessmentList, new JButton[] { addAssessment, removeAssessment },
                "Name", assessmentName, "Description", assessmentDescription,
                "% of module", assessmentPercentage, "Covering note", coveringNote,
                "Default individual feedback", defaultFeedback), c);
        add(section("Tasks of the selected assessment", taskList, new JButton[] { addTask, removeTask },
                "Name", taskName, "Description", taskDescription,
                "% of assessment", taskPercentage, "Maximum mark", maximumMark), c);
        add(section("Grades of the selected task", gradeList,
                new JButton[] { addGrade, removeGrade, optionalFeedback },
                "Grade", gradeName, "Mark", gradeMark, "Feedback", gradeFeedback), c);
        coveringNote.setToolTipText(Utils.makeToolTip("Leave empty to use the covering note\n"
                + "of the Spreadsheet tab for this assessment."));
        maximumMark.setToolTipText(Utils.makeToolTip("Leave empty to mark this task by grade.\n"
                + "A task with a maximum mark loses its grades when saved."));
        optionalFeedback.setToolTipText(Utils.makeToolTip("Feedback items that may be added for this grade;\n"
                + "which students get them is chosen on the Results tab."));
        SpellChecker.register(defaultFeedback);
        SpellChecker.register(gradeFeedback);
        for (JTextComponent field : new JTextComponent[] { assessmentName, assessmentDescription,
                assessmentPercentage, coveringNote, defaultFeedback, taskName, taskDescription,
                taskPercentage, maximumMark, gradeName, gradeMark, gradeFeedback }) {
            field.getDocument().addDocumentListener(this);
        }
        // Each list stores its selection on LorlaRex rather than here, so the chosen assessment,
        // task and grade survive a redraw from another tab.
        onSelect(assessmentList, main::setCurrentSelectedAssessmentIndex);
        onSelect(taskList, main::setCurrentSelectedTaskIndex);
        onSelect(gradeList, main::setCurrentSelectedGradeIndex);
        addAssessment.addActionListener(e -> {
            AssignmentType a = factory.createAssignmentType();
            a.setName("");
            a.setDescription("");
            a.setPercentage(BigDecimal.ZERO);
            a.setDefaultIndividualFeedback("");
            // An empty task list must be set here, because updateView calls
            // getTasks().getTaskItem() on the selected assessment as soon as it is shown.
            a.setTasks(factory.createTaskListType());
            assessments.add(a);
            // The new assessment is appended, so its index is the new size minus one.
            main.setCurrentSelectedAssessmentIndex(assessments.size() - 1);
            changed();
        });
        addTask.addActionListener(e -> {
            TaskType t = factory.createTaskType();
            t.setName("");
            t.setDescription("");
            t.setPercentage(BigDecimal.ZERO);
            // The marks holder is needed for the same reason. updateView reads task.getMarks() for
            // the grades and the maximum mark.
            t.setMarks(factory.createTaskMarksType());
            assessment.getTasks().getTaskItem().add(t);
            main.setCurrentSelectedTaskIndex(assessment.getTasks().getTaskItem().size() - 1);
            changed();
        });
        addGrade.addActionListener(e -> {
            GradeType g = factory.createGradeType();
            g.setGrade("");
            g.setMark(BigDecimal.ZERO);
            g.setFeedback("");
            task.getMarks().getGradeItem().add(g);
            main.setCurrentSelectedGradeIndex(task.getMarks().getGradeItem().size() - 1);
            changed();
        });
        removeAssessment.addActionListener(e -> {
            // Removes by identity the assessment shown in the fields. The button is disabled when
            // none is selected.
            assessments.remove(assessment);
            // Selecting -1 leaves the assessment, and therefore its tasks and grades, unselected
            // after the redraw.
            main.setCurrentSelectedAssessmentIndex(-1);
            changed();
        });
        removeTask.addActionListener(e -> {
            assessment.getTasks().getTaskItem().remove(task);
            main.setCurrentSelectedTaskIndex(-1);
            changed();
        });
        removeGrade.addActionListener(e -> {
            task.getMarks().getGradeItem().remove(grade);
            main.setCurrentSelectedGradeIndex(-1);
            changed();
        });
        optionalFeedback.addActionListener(e -> {
            // The dialog is made once and kept on LorlaRex, so later clicks reuse the same window
            // for whichever grade is selected.
            if (main.AdditionalFeedbackWindowAssignment == null) {
                main.AdditionalFeedbackWindowAssignment = new AdditionalFeedback(main);
            }
            main.AdditionalFeedbackWindowAssignment.showFor(grade);
        });
    }

    /**
     * Shows the assessments with the selection held by LorlaRex; an index outside a list selects
     * nothing there.
     */
    public void updateView(List<AssignmentType> assessments) {
        this.assessments = assessments;
        loading = true;
        // The task and grade are resolved from the chosen assessment and task. For example, with 3
        // assessments and a stored index of 5, pick returns null, so the task and grade lists come
        // out empty as well.
        assessment = pick(assessments, main.getCurrentSelectedAssessmentIndex());
        List<TaskType> tasks = assessment == null ? Collections.emptyList() : assessment.getTasks().getTaskItem();
        task = pick(tasks, main.getCurrentSelectedTaskIndex());
        List<GradeType> grades = task == null ? Collections.emptyList() : task.getMarks().getGradeItem();
        grade = pick(grades, main.getCurrentSelectedGradeIndex());
        // indexOf gives -1 when the item is null, which makes fill clear that list's selection.
        fill(assessmentList, assessments.stream().map(AssignmentType::getName).toList(), assessments.indexOf(assessment));
        fill(taskList, tasks.stream().map(TaskType::getName).toList(), tasks.indexOf(task));
        fill(gradeList, grades.stream().map(GradeType::getGrade).toList(), grades.indexOf(grade));
        show(assessmentName, assessment, () -> assessment.getName());
        show(assessmentDescription, assessment, () -> assessment.getDescription());
        show(assessmentPercentage, assessment, () -> assessment.getPercentage());
        show(coveringNote, assessment, () -> assessment.getCoveringNote());
        show(defaultFeedback, assessment, () -> assessment.getDefaultIndividualFeedback());
        show(taskName, task, () -> task.getName());
        show(taskDescription, task, () -> task.getDescription());
        show(taskPercentage, task, () -> task.getPercentage());
        show(maximumMark, task, () -> task.getMarks().getMaximumMark());
        show(gradeName, grade, () -> grade.getGrade());
        show(gradeMark, grade, () -> grade.getMark());
        show(gradeFeedback, grade, () -> grade.getFeedback());
        removeAssessment.setEnabled(assessment != null);
        addTask.setEnabled(assessment != null);
        removeTask.setEnabled(task != null);
        addGrade.setEnabled(task != null);
        removeGrade.setEnabled(grade != null);
        // Buttons that need a selection are enabled only when their item exists. This keeps the
        // add, remove and optional-feedback handlers away from null assessment, task or grade
        // fields.
        optionalFeedback.setEnabled(grade != null);
        loading = false;
    }

    /**
     * Writes the fields into the items shown. A number that does not parse keeps the old value.
     */
    @Override
    public void updateModel() {
        // Writes back every field of the three selected items, not just the one being typed in.
        // Any field whose item is null is disabled and left alone.
        if (assessment != null) {
            assessment.setName(assessmentName.getText());
            assessment.setDescription(assessmentDescription.getText());
            assessment.setPercentage(number(assessmentPercentage, assessment.getPercentage()));
            // An empty covering note is stored as null, so the Spreadsheet tab's covering note
            // applies instead.
            assessment.setCoveringNote(coveringNote.getText().isEmpty() ? null : coveringNote.getText());
            assessment.setDefaultIndividualFeedback(defaultFeedback.getText());
            relabel(assessmentList, assessment.getName());
        }
        if (task != null) {
            task.setName(taskName.getText());
            task.setDescription(taskDescription.getText());
            task.setPercentage(number(taskPercentage, task.getPercentage()));
            // Only a blank field clears the maximum mark. Text that does not parse keeps the old
            // value through number.
            task.getMarks().setMaximumMark(maximumMark.getText().trim().isEmpty() ? null
                    : number(maximumMark, task.getMarks().getMaximumMark()));
            relabel(taskList, task.getName());
        }
        if (grade != null) {
            grade.setGrade(gradeName.getText());
            grade.setMark(number(gradeMark, grade.getMark()));
            grade.setFeedback(gradeFeedback.getText());
            // Renames the selected list row so a name change shows at once, without rebuilding the
            // list.
            relabel(gradeList, grade.getGrade());
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        edited();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        edited();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        edited();
    }

    private void edited() {
        if (!loading) {
            // Errors are cleared before updateModel, so only the number errors from this keystroke
            // stay on show.
            Utils.MessagePanel.clearErrors();
            updateModel();
            Utils.MessagePanel.displayMessage(main.getSummary());
        }
    }

    private void changed() {
        // The lists are rebuilt from the scheme first, so the summary below describes the state
        // after the add or remove.
        updateView(assessments);
        Utils.MessagePanel.clearErrors();
        Utils.MessagePanel.displayMessage(main.getSummary());
    }

    private BigDecimal number(JTextField field, BigDecimal old) {
        try {
            // Blank text also throws here and keeps the old value. For example, an empty Mark
            // field leaves a mark of 5 at 5 and reports an error.
            return new BigDecimal(field.getText().trim());
        } catch (NumberFormatException e) {
            Utils.MessagePanel.displayError("'" + field.getText() + "' is not a number; " + old + " is kept.");
            return old;
        }
    }

    private static <T> T pick(List<T> list, int index) {
        // Returns null for -1 and for an index at or past the end. Callers use that null to mean
        // nothing is selected.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    private void onSelect(JList<String> list, IntConsumer setter) {
        list.addListSelectionListener(e -> {
            if (!loading && !e.getValueIsAdjusting()) {
                // Stores the new index first and then redraws, so the dependent lists below follow
                // the new selection.
                setter.accept(list.getSelectedIndex());
                updateView(assessments);
            }
        });
    }

    private static void fill(JList<String> list, List<String> names, int selected) {
        DefaultListModel<String> model = (DefaultListModel<String>) list.getModel();
        model.clear();
        model.addAll(names);
        if (selected >= 0) {
            list.setSelectedIndex(selected);
            list.ensureIndexIsVisible(selected);
        } else {
            // Clearing, rather than selecting -1, leaves the list with no highlighted row when its
            // item is null.
            list.clearSelection();
        }
    }

    private static void relabel(JList<String> list, String name) {
        if (list.getSelectedIndex() >= 0) {
            ((DefaultListModel<String>) list.getModel()).set(list.getSelectedIndex(), name);
        }
    }

    private static void show(JTextComponent field, Object item, Supplier<Object> value) {
        // The supplier is only called when the item exists, so lambdas such as task.getName() are
        // never run on a null task.
        Object v = item == null ? null : value.get();
        field.setEnabled(item != null);
        // Numbers are shown with toPlainString, so a BigDecimal of 1E+1 appears as 10 rather than
        // in exponent form.
        field.setText(v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
        field.setCaretPosition(0);
    }

    private static JList<String> newList() {
        JList<String> list = new JList<String>(new DefaultListModel<String>());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Rows are sized from the prototype, so a new item whose name is empty still has a row
        // that can be clicked.
        list.setPrototypeCellValue("A long assessment name"); // keeps rows of empty names visible
        return list;
    }

    private static JTextArea area() {
        JTextArea area = new JTextArea(3, 20);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        return area;
    }

    /**
     * A titled panel: the list with its buttons on the left, the labelled fields on the right.
     */
    private static JPanel section(String title, JList<String> list, JButton[] buttons, Object... rows) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder(title));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = Utils.getInsets();
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.FIRST_LINE_START;
        c.gridx = 0;
        // The rows array holds label and field pairs, so the list spans one grid row per pair. For
        // example, the assessments section passes 10 objects, so the list spans 5 rows and the
        // buttons go in row 5 below it.
        c.gridheight = rows.length / 2;
        c.weighty = 1.0;
        panel.add(new JScrollPane(list), c);
        JPanel buttonPanel = new JPanel(new GridLayout(0, 1));
        for (JButton button : buttons) {
            buttonPanel.add(button);
        }
        c.gridheight = GridBagConstraints.REMAINDER;
        c.gridy = rows.length / 2;
        c.weighty = 0;
        panel.add(buttonPanel, c);
        c.gridheight = 1;
        for (int i = 0; i < rows.length; i += 2) {
            c.gridy = i / 2;
            c.gridx = 1;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            panel.add(new JLabel((String) rows[i]), c);
            JComponent field = (JComponent) rows[i + 1];
            c.gridx = 2;
            c.weightx = 1.0;
            // Only text areas get vertical weight and a scroll pane, so extra height goes to the
            // multi-line fields and one-line fields keep their height.
            c.weighty = field instanceof JTextArea ? 1.0 : 0;
            c.fill = field instanceof JTextArea ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
            panel.add(field instanceof JTextArea ? new JScrollPane(field) : field, c);
        }
        return panel;
    }
}
