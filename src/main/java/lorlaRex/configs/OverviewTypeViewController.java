/*
 * The Module tab. It edits the module details and year, creates, opens and saves the marking
 * scheme, and imports students from a CSV file. updateView copies the scheme's overview and cohort
 * year into the fields, and updateModel copies them back. save calls updateModel first so the file
 * name comes from what is typed. loadStudentList resolves the list file named on the Spreadsheet
 * tab, reads it row by row using the configured first row and columns, and adds or updates cohort
 * students matched by id. The text area under the buttons summarises the cohort and is refreshed
 * after loading.
 */
package lorlaRex.configs;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.utils.Utils;

import uk.ac.aber.users.nns.marking.ConfigurationType;
import uk.ac.aber.users.nns.marking.Markingscheme;
import uk.ac.aber.users.nns.marking.OverviewType;
import uk.ac.aber.users.nns.marking.StudentType;

/**
 * The Module tab: module details, New / Open / Save of the scheme and the student list import.
 */
@SuppressWarnings("serial")
public class OverviewTypeViewController extends JPanel implements LorlaRexTabable {
    public static int defaultStudentListFirstStudentRow = 2; // row 1 holds headings
    public static int defaultStudentListIdColumn = 1;
    public static int defaultStudentListNameColumn = 2;
    public static int defaultStudentListEmailColumn = 3;
    public static String defaultStudentListName = "students.csv";
    private LorlaRex main;
    JTextField moduleCode = new JTextField(30);
    JTextField moduleName = new JTextField(30);
    JTextField schemeName = new JTextField(30);
    JTextField year = new JTextField(30);
    JTextField version = new JTextField(30);
    private JTextArea studentInfo = new JTextArea(3, 30);

    public OverviewTypeViewController(LorlaRex main) {
        this.main = main;
        setLayout(new GridBagLayout());
        Utils.debug(this, Color.CYAN);
        addField("Module code", moduleCode, 0, "The module's code, shown in every feedback message");
        addField("Module name", moduleName, 1, "The module's full name");
        addField("Marking scheme (file) name", schemeName, 2,
                "The scheme is saved as this name, '_', the year and " + LorlaRex.appFileExtension);
        addField("Year", year, 3, "The cohort's year, also part of the file name");
        addField("Version", version, 4, "The scheme's version number");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addButton(buttons, "New", "Start a new, empty marking scheme").addActionListener(e -> newScheme());
        addButton(buttons, "Open...", "Open a marking scheme file").addActionListener(e -> open());
        addButton(buttons, "Save", "Save the marking scheme as name_year" + LorlaRex.appFileExtension
                + "\nin its folder").addActionListener(e -> save());
        addButton(buttons, "Load student list", "Read the students from the CSV file named on the"
                + "\nSpreadsheet tab; students already listed are updated").addActionListener(e -> loadStudentList());
        GridBagConstraints constraints = constraints(0, 5);
        constraints.gridwidth = 2;
        add(buttons, constraints);
        studentInfo.setEditable(false);
        Utils.debug(studentInfo, Color.PINK);
        constraints = constraints(0, 6);
        constraints.gridwidth = 2;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        add(studentInfo, constraints);
    }

    private GridBagConstraints constraints(int x, int y) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = x;
        constraints.gridy = y;
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = Utils.getInsets();
        // Only column 1, the input column, gets width weight, so the fields stretch and the labels
        // keep their size.
        constraints.weightx = x;
        return constraints;
    }

    private void addField(String label, JTextField field, int y, String tip) {
        add(new JLabel(label), constraints(0, y));
        field.setToolTipText(Utils.makeToolTip(tip));
        add(field, constraints(1, y));
    }

    private JButton addButton(JPanel panel, String text, String tip) {
        JButton button = new JButton(text);
        button.setToolTipText(Utils.makeToolTip(tip));
        panel.add(button);
        return button;
    }

    public void updateView(OverviewType overview) {
        moduleCode.setText(overview.getModuleCode());
        moduleName.setText(overview.getModuleName());
        schemeName.setText(overview.getMarkingSchemeName());
        year.setText(main.getMarkingScheme().getCohort().getYear()); // null for a new scheme
        version.setText(overview.getVersion() == null ? "" : overview.getVersion().toPlainString());
        UpdateStudentInfoArea();
    }

    public void UpdateStudentInfoArea() {
        Markingscheme scheme = main.getMarkingScheme();
        // A missing cohort year is shown as an empty string rather than the word null.
        studentInfo.setText("Cohort year: " + (scheme.getCohort().getYear() == null ? "" : scheme.getCohort().getYear())
                + "\nStudents: " + scheme.getCohort().getStudents().size()
                + "\nStudent list file: " + scheme.getConfigurations().getStudentListName());
    }

    @Override
    public void updateModel() {
        OverviewType overview = main.getMarkingScheme().getOverview();
        overview.setModuleCode(moduleCode.getText());
        overview.setModuleName(moduleName.getText());
        overview.setMarkingSchemeName(schemeName.getText());
        // The year is kept on the cohort rather than the overview, and it is also part of the
        // saved file name.
        main.getMarkingScheme().getCohort().setYear(year.getText());
        try {
            // Blank or malformed text throws here, and the catch leaves the previous version
            // unchanged.
            overview.setVersion(new BigDecimal(version.getText().trim()));
        } catch (NumberFormatException e) {
            Utils.MessagePanel.displayError("Version '" + version.getText() + "' is not a number; it is left at "
                    + overview.getVersion());
        }
    }

    private void newScheme() {
        if (Utils.confirmDialog("New", "Discard the current marking scheme and start a new one?", this)) {
            main.manufactureMarkingscheme();
            main.updateAllViews();
        }
    }

    private void open() {
        JFileChooser chooser = new JFileChooser(Utils.WorkingDir);
        // substring(1) drops the first character of the application extension, because
        // FileNameExtensionFilter expects extensions without a leading dot. Files ending in xml
        // are offered as well.
        chooser.setFileFilter(new FileNameExtensionFilter("Marking schemes", LorlaRex.appFileExtension.substring(1), "xml"));
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            main.setMarkingSchemePathAndFileName(chooser.getSelectedFile().getPath());
            main.unmarshalMarkingScheme();
            main.updateAllViews();
        }
    }

    private void save() {
        // Copies the fields into the scheme first, so the file name below uses the name and year
        // as typed, even when the tab has not been left.
        updateModel();
        String name = main.getMarkingScheme().getOverview().getMarkingSchemeName() + "_"
                + main.getMarkingScheme().getCohort().getYear() + LorlaRex.appFileExtension;
        // When the scheme already has a folder, only the file name is replaced, so it is saved
        // beside the old file under the name built from the scheme name, an underscore, the year
        // and the extension.
        if (main.getFilePathOnly() != null) {
            main.setMarkingSchemeFileOnly(name);
        } else {
            JFileChooser chooser = new JFileChooser(Utils.WorkingDir);
            chooser.setDialogTitle("Folder to save " + name + " in");
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                // Cancelling the folder choice ends the save without writing anything.
                return;
            }
            main.setMarkingSchemePathAndFileName(new File(chooser.getSelectedFile(), name).getPath());
        }
        main.marshalMarkingScheme();
    }

    /**
     * A relative list name is looked for beside the scheme file, then in the working folder.
     */
    private void loadStudentList() {
        Utils.MessagePanel.clearErrors();
        ConfigurationType config = main.getMarkingScheme().getConfigurations();
        File file = new File(config.getStudentListName());
        if (!file.isAbsolute()) {
            String folder = main.getFilePathOnly(); // "" beside a scheme opened without a folder
            // The folder text and the list name are joined as plain strings, and a null folder
            // counts as empty, so only the list name remains.
            file = new File((folder == null ? "" : folder) + config.getStudentListName());
            if (!file.exists()) {
                file = new File(Utils.WorkingDir, config.getStudentListName());
            }
        }
        if (!file.exists()) {
            JFileChooser chooser = new JFileChooser(Utils.WorkingDir);
            chooser.setDialogTitle("Student list " + config.getStudentListName() + " not found: choose one");
            chooser.setFileFilter(new FileNameExtensionFilter("Student lists (CSV)", "csv"));
            if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                Utils.MessagePanel.displayError("Can't find student list file " + config.getStudentListName());
                return;
            }
            file = chooser.getSelectedFile();
        }
        int row = 0, added = 0, updated = 0;
        StringBuffer noId = new StringBuffer();
        try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (++row < config.getStudentListFirstStudentRow()) {
                    continue;
                }
                // split at commas outside double quotes
                String[] cells = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
                String id = cell(cells, config.getStudentListIdColumn());
                if (id.isEmpty()) {
                    // Collects the row numbers of rows without an id, for the single warning shown
                    // after the import.
                    noId.append(" " + row);
                    continue;
                }
                StudentType student = null;
                for (StudentType s : main.getMarkingScheme().getCohort().getStudents()) {
                    // The loop has no break, so if several students share this id, the last one
                    // found is updated.
                    if (s.getId().equals(id)) {
                        student = s;
                    }
                }
                if (student == null) {
                    student = new StudentType();
                    student.setId(id);
                    main.getMarkingScheme().getCohort().getStudents().add(student);
                    added++;
                } else {
                    updated++;
                }
                // The name and e-mail are overwritten for both new and existing students, so
                // reloading a changed list updates them.
                student.setName(cell(cells, config.getStudentListNameColumn()));
                // FeedbackViewer adds the e-mail domain itself
                student.setEmail(cell(cells, config.getStudentListEmailColumn()).split("@")[0]);
            }
        } catch (IOException e) {
            Utils.MessagePanel.displayError("Can't read student list file " + file + ": " + e.getMessage());
            // Students added or updated before the read failed stay in the cohort, since every
            // change was made in place.
            return;
        }
        Utils.MessagePanel.displayMessage("Student list " + file + ": " + added + " students added, "
                + updated + " updated");
        if (noId.length() > 0) {
            Utils.MessagePanel.displayWarning("Rows without a student id, skipped:" + noId);
        }
        UpdateStudentInfoArea();
    }

    /** Column counted from 1, without surrounding quotes; "" when the row is shorter. */
    private String cell(String[] cells, int column) {
        // A column past the row's end gives an empty string, so short rows yield blank cells
        // rather than an exception. The spinners keep columns at 1 or more, so column - 1 is never
        // negative.
        if (column > cells.length) {
            return "";
        }
        // Trims the cell, strips one leading and one trailing quote, then turns each doubled quote
        // into a single one. For example, "Smith, ""J""" becomes Smith, "J".
        return cells[column - 1].trim().replaceAll("^\"|\"$", "").replace("\"\"", "\"");
    }
}
