/*
 * The Spreadsheet tab, which edits the configuration part of the marking scheme: where and how the
 * student list CSV is read, the pass mark, the covering note, and the column sizes and zoom of the
 * generated sheet. The controls sit in a two-pair grid, with labels in columns 0 and 2 and inputs
 * in columns 1 and 3. updateView copies the configuration into the controls, and updateLocalModel,
 * reached through updateModel when the tab is left, copies them back. resetSpreadsheetFilenames
 * refreshes the view after the scheme is replaced and fills in the default list name when it is
 * blank.
 */
package lorlaRex.configs;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatter;

import io.github.geniot.jortho.SpellChecker;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.utils.Utils;

import uk.ac.aber.users.nns.marking.ConfigurationType;

/**
 * The Spreadsheet tab: the student list's file and columns, the pass mark, the covering note and
 * the spreadsheet's sizes.
 */
@SuppressWarnings("serial")
public class ConfigurationTypeViewController extends JPanel implements LorlaRexTabable {
    /**
     * Public defaults for these settings. They are not read anywhere in this class.
     */
    public static int defaultPassmark = 40;
    public static int defaultFeedbackDefaultWidth = 60;
    public static int defaultIndividualCommentsDefaultWidth = 60;
    public static int defaultMarksColumnsDefaultWidth = 10;
    public static int defaultStudentIdDefaultWidth = 12;
    public static int defaultGradeDescriptionRowHeightInPoints = 60;
    public static int defaultSheetMagnification = 100;
    private LorlaRex main;
    JTextField studentListName = new JTextField(20);
    /**
     * Spinners give whole numbers with a lower bound, so the row and column settings can never be
     * below 1.
     */
    JSpinner firstStudentRow, idColumn, nameColumn, emailColumn, passmark;
    JSpinner feedbackWidth, commentsWidth, marksWidth, studentIdWidth, rowHeight, magnification;
    JTextArea coveringNote = new JTextArea(6, 40);

    public ConfigurationTypeViewController(LorlaRex main) {
        this.main = main;
        setLayout(new GridBagLayout());
        Utils.debug(this, Color.ORANGE);
        addInput("Student list file", studentListName, 0, 0,
                "CSV file the Module tab's 'Load student list' reads;\na relative name is looked for beside the scheme");
        firstStudentRow = spinner("First student row", 0, 1, 1, "Row of the first student, counted from 1");
        idColumn = spinner("Student id column", 0, 2, 1, "Column of the student id, counted from 1");
        nameColumn = spinner("Name column", 0, 3, 1, "Column of the student's name, counted from 1");
        emailColumn = spinner("E-mail column", 0, 4, 1,
                "Column of the student's e-mail, counted from 1;\nonly the part before any '@' is kept");
        // A minimum of 0 allows a pass mark of 0, unlike the other spinners, which start at 1.
        passmark = spinner("Pass mark", 0, 5, 0, "The module's pass mark (%)");
        feedbackWidth = spinner("Feedback column width", 2, 0, 1, "Width of the feedback column (characters)");
        commentsWidth = spinner("Individual comments width", 2, 1, 1,
                "Width of the individual comments column (characters)");
        marksWidth = spinner("Marks columns width", 2, 2, 1, "Width of each marks column (characters)");
        studentIdWidth = spinner("Student id width", 2, 3, 1, "Width of the student id column (characters)");
        rowHeight = spinner("Grade description row height", 2, 4, 1, "Height of the grade description row (points)");
        magnification = spinner("Sheet magnification", 2, 5, 1, "Zoom of the sheet (%)");
        SpellChecker.register(coveringNote);
        coveringNote.setLineWrap(true);
        coveringNote.setWrapStyleWord(true);
        // The covering note sits in row 6, under both columns of settings, so it can span the full
        // width.
        GridBagConstraints constraints = constraints(0, 6);
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        add(new JLabel("Covering note"), constraints);
        coveringNote.setToolTipText(Utils.makeToolTip("Starts every student's feedback,\n"
                + "unless the assessment has its own covering note"));
        constraints = constraints(1, 6);
        // Spans columns 1 to 3 and takes all the spare height, so the note grows with the window.
        constraints.gridwidth = 3;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        add(new JScrollPane(coveringNote), constraints);
    }

    private GridBagConstraints constraints(int x, int y) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = Utils.getInsets();
        // Gives no width weight to label columns 0 and 2, and a weight of 1 to input columns 1 and
        // 3, so only the inputs stretch. For example, x = 3 gives a weight of 1.
        constraints.weightx = x % 2;
        return constraints;
    }

    private void addInput(String label, JComponent input, int x, int y, String tip) {
        add(new JLabel(label), constraints(x, y));
        input.setToolTipText(Utils.makeToolTip(tip));
        // The input goes in the column right after its label, so x must be a label column, either
        // 0 or 2.
        add(input, constraints(x + 1, y));
    }

    private JSpinner spinner(String label, int x, int y, int minimum, String tip) {
        // The value starts at the minimum and has no upper bound (null), with a step of 1. Because
        // the model is built from int values, getValue returns an Integer, which updateLocalModel
        // casts directly.
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(minimum, minimum, null, 1));
        // every valid keystroke is taken, so a tab change right after typing keeps the number
        ((DefaultFormatter) ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().getFormatter())
                .setCommitsOnValidEdit(true);
        addInput(label, spinner, x, y, tip);
        return spinner;
    }

    public void updateView(ConfigurationType configuration) {
        studentListName.setText(configuration.getStudentListName());
        firstStudentRow.setValue(configuration.getStudentListFirstStudentRow());
        idColumn.setValue(configuration.getStudentListIdColumn());
        nameColumn.setValue(configuration.getStudentListNameColumn());
        emailColumn.setValue(configuration.getStudentListEmailColumn());
        passmark.setValue(configuration.getPassmark());
        coveringNote.setText(configuration.getCoveringNote());
        feedbackWidth.setValue(configuration.getFeedbackDefaultWidth());
        commentsWidth.setValue(configuration.getIndividualCommentsDefaultWidth());
        marksWidth.setValue(configuration.getMarksColumnsDefaultWidth());
        studentIdWidth.setValue(configuration.getStudentIdDefaultWidth());
        rowHeight.setValue(configuration.getGradeDescriptionRowHeightInPoints());
        magnification.setValue(configuration.getSheetMagnification());
    }

    /**
     * Called when the scheme has just been replaced: the view is first refreshed from it, so the
     * updateLocalModel that follows writes back the scheme's own values.
     */
    public void resetSpreadsheetFilenames() {
        updateView(main.getMarkingScheme().getConfigurations());
        if (studentListName.getText().trim().isEmpty()) {
            // Fills in the default list file name so the Module tab's Load student list has a file
            // to look for.
            studentListName.setText(OverviewTypeViewController.defaultStudentListName);
        }
    }

    public void updateLocalModel() {
        ConfigurationType configuration = main.getMarkingScheme().getConfigurations();
        configuration.setStudentListName(studentListName.getText());
        // Each cast depends on the Integer values that the spinner models hold.
        configuration.setStudentListFirstStudentRow((Integer) firstStudentRow.getValue());
        configuration.setStudentListIdColumn((Integer) idColumn.getValue());
        configuration.setStudentListNameColumn((Integer) nameColumn.getValue());
        configuration.setStudentListEmailColumn((Integer) emailColumn.getValue());
        configuration.setPassmark((Integer) passmark.getValue());
        configuration.setCoveringNote(coveringNote.getText());
        configuration.setFeedbackDefaultWidth((Integer) feedbackWidth.getValue());
        configuration.setIndividualCommentsDefaultWidth((Integer) commentsWidth.getValue());
        configuration.setMarksColumnsDefaultWidth((Integer) marksWidth.getValue());
        configuration.setStudentIdDefaultWidth((Integer) studentIdWidth.getValue());
        configuration.setGradeDescriptionRowHeightInPoints((Integer) rowHeight.getValue());
        configuration.setSheetMagnification((Integer) magnification.getValue());
    }

    @Override
    public void updateModel() {
        updateLocalModel();
    }
}
