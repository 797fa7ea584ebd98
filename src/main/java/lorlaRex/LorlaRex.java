/*
 * Runs the main window of a marking scheme and feedback tool. It holds one in-memory Markingscheme
 * object, loads it from XML and saves it back with JAXB, and shows it through six tabs above a
 * shared message panel. The tab views read the model through getMarkingScheme() and the selection
 * index getters and setters. On every tab switch, stateChanged tells the tab being left to push
 * its edits into the model, refreshes the visible view, shows a summary of the percentages, and
 * writes a silent backup copy. Saving runs cleanOptions first, which trims the model before it is
 * written.
 */
package lorlaRex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.FontUIResource;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import lorlaRex.additionalFeedback.AdditionalFeedback;
import lorlaRex.assessment.AssignmentListViewerAssessment;
import lorlaRex.configs.ConfigurationTypeViewController;
import lorlaRex.configs.OverviewTypeViewController;
import lorlaRex.feedback.StudentListViewerFeedback;
import lorlaRex.help.HelpPanel;
import lorlaRex.results.StudentListViewerResults;
import lorlaRex.results.optionalFeedback.AdditionalFeedbackEntry;
import lorlaRex.utils.Utils;

import spreadsheets.XmlValidationListener;

import uk.ac.aber.users.nns.marking.AssignmentType;
import uk.ac.aber.users.nns.marking.Markingscheme;
import uk.ac.aber.users.nns.marking.ObjectFactory;
import uk.ac.aber.users.nns.marking.ResultType;
import uk.ac.aber.users.nns.marking.TaskType;

/**
 * Marking Scheme Application (GUI) main program
 */
public class LorlaRex extends JFrame
implements
ChangeListener,
        ComponentListener,
        WindowListener
{
    /**
     * Appended to the window title at construction.
     */
    public final static String version = "0.92h";
    private final static String mainTitle = "Marking Scheme and Feedback Assistant - Version "
            + version;
    /**
     * Added to a scheme path that ends in neither ".xml" nor this extension before loading. It is
     * also the suffix of the generated "name_year" file name.
     */
    public static String appFileExtension = ".mfax";
    /**
     * Never null after construction. The constructor builds a default scheme, and a load only
     * replaces it when unmarshalling succeeds.
     */
    private Markingscheme markingScheme = null;
    /**
     * A full path, a bare file name, or null when the scheme has not been named yet. The file name
     * helpers and all three marshal methods read it, and a failed save resets it to null.
     */
    private String schemePathAndFilename = null;
    private AssignmentListViewerAssessment assignments;
    private OverviewTypeViewController overview;
    private ConfigurationTypeViewController configs;
    private HelpPanel help;
    private StudentListViewerResults results;
    private StudentListViewerFeedback feedback;
    /**
     * A value of -1 means nothing is selected. The setters below keep the dependent indexes in
     * step, so a change higher up resets the indexes below it.
     */
    private int currentSelectedAssessmentIndex = -1;
    private int currentSelectedTaskIndex = -1;
    private int currentSelectedGradeIndex = -1;
    private int currentSelectedStudentIndex = -1;
    /*
     * Global components without which some things will not work ...
     */
    public AdditionalFeedback AdditionalFeedbackWindowAssignment = null;
    public AdditionalFeedbackEntry AdditionalFeedbackEntryResults = null;
    /**
     * Passed to JAXBContext.newInstance as a context path. It names the package of the generated
     * marking classes, not a file.
     */
    private String xmlSchemaName = "uk.ac.aber.users.nns.marking";
    private String overviewTabLabelText = "Module";
    private String assessmentTabLabelText = "Assessments";
    private String spreadsheetTabLabelText = "Spreadsheet";
    private String helpTabLabelText = "Help";
    private String resultsTabLabelText = "Results";
    private String feedbackTabLabelText = "Feedback";
    private String defaultModuleCode = "Enter module code";
    public String defaultMarkingSchemeName = "Enter marking scheme name";
    private String defaultModuleName = "Enter module name";
    /**
     * Resolved to a URL through spreadsheets.Utils and used to validate loads and normal saves.
     * Backups skip it.
     */
    private String MARKING_SCHEMA_NAME = "Marking.xsd";
    /**
     * Tracks the tab that was shown before the current change event, so stateChanged can ask it
     * for updateModel before switching. It starts as the overview tab, which is the first one
     * added.
     */
    private LorlaRexTabable activeTab = null;
    /**
     * The session start time, formatted as day.month.year-hour.minute.second. Because it stays
     * fixed for the session, each backup overwrites the previous backup of the same session.
     */
    private String BackupFileExtension = ""; // Set at startup, provides a unique name for this session ...
    /**
     * Added to the size of every FontUIResource in the UIManager defaults. A negative value
     * shrinks fonts.
     */
    public static int fontSizeAdjustment;
    /**
     * Cleared by updateAllViews.
     */
    public boolean refreshAll = false;

    /**
     * Properties are loaded first because the font adjustment and the constructor's layout sizes
     * are read from them. Fonts must be changed before any Swing component is built to take
     * effect.
     */
    public static void main(String[] args) {
        Utils.loadProperties();
        Utils.setUpSpellchecker();
        fontSizeAdjustment = Utils.getProperty("_FONT_SIZE_ADJUSTMENT", -1);
        increaseUIFont(fontSizeAdjustment);
        LorlaRex window = new LorlaRex(args);
        // Replaces the DISPOSE_ON_CLOSE set at the end of the constructor. Closing the window then
        // only calls windowClosing, which decides whether to exit.
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(window);
        window.setVisible(true);
    }

    /**
     * Replaces each font resource with a copy of the same family and style, sized by the
     * adjustment. For example, a 12-point font with an adjustment of -1 becomes 11 points.
     * Defaults that are not FontUIResource are left unchanged.
     */
    public static void increaseUIFont(int sizeAdjustment) {
        Enumeration<Object> keys = UIManager.getDefaults().keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = UIManager.get(key);
            // Only FontUIResource values are replaced. Fonts set directly on components are not
            // touched.
            if (value instanceof FontUIResource font) {
                FontUIResource newFont = new FontUIResource(font.getFamily(),
                        font.getStyle(),
                        font.getSize()
                                + sizeAdjustment);
                UIManager.put(key, newFont);
            }
        }
    }

    public Markingscheme getMarkingScheme() {
        return markingScheme;
    }

    /**
     * Does nothing while configs is null. This is the case when manufactureMarkingscheme runs from
     * the constructor, before createTabs.
     */
    public void resetSpreadsheetFilenames() {
        if (configs != null) {
            configs.resetSpreadsheetFilenames();
            configs.updateLocalModel();
        } // spreadsheet tab not created yet ...
    }

    public void setMarkingSchemePathAndFileName(String s) {
        schemePathAndFilename = s;
    }

    // assume s holds a filename only
    public void setMarkingSchemeFileOnly(String s) {
        // The path part keeps its trailing separator, so the file name can be appended directly.
        schemePathAndFilename = getFilePathOnly() + s;
    }

    public void setMarkingSchemePathOnly(String s) {
        // Puts a separator between the new directory and the current file name. The directory
        // passed in should not already end in one.
        schemePathAndFilename = s + File.separatorChar + getFileNameOnly();
    }

    /**
     * Splits at the last separator and keeps it. For example, "/home/m/Prog_Y1.mfax" gives
     * "/home/m/", a bare name gives "", and an unset path gives null.
     */
    public String getFilePathOnly() {
        if (schemePathAndFilename == null) {
            return null;
        }
        if (schemePathAndFilename.indexOf(File.separatorChar) != -1) {
            return schemePathAndFilename.substring(0, schemePathAndFilename.lastIndexOf(File.separatorChar) + 1);
        } else {
            return "";
        }
    }

    /**
     * The counterpart of getFilePathOnly. "/home/m/Prog_Y1.mfax" gives "Prog_Y1.mfax", a bare name
     * is returned as is, and an unset path gives null.
     */
    public String getFileNameOnly() {
        if (schemePathAndFilename == null) {
            return null;
        }
        if (schemePathAndFilename.indexOf(File.separatorChar) != -1) {
            return schemePathAndFilename.substring(schemePathAndFilename.lastIndexOf(File.separatorChar) + 1);
        } else {
            return schemePathAndFilename;
        }
    }

    /**
     * The first argument, if present, is a scheme path to load. A second argument equal to "DEBUG"
     * (in any case) turns on debug mode.
     */
    LorlaRex(String[] args) {
        super(mainTitle);
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy-HH.mm.ss");
        // Fixes the backup suffix once per run. This is why every autosave in a session goes to
        // the same file.
        BackupFileExtension = sdf.format(cal.getTime());
        // The field is still null here, so a default scheme is always built before the tabs that
        // read it.
        if (markingScheme == null) {
            markingScheme = manufactureMarkingscheme();
        }
        // Debug mode is only checked when there are exactly two arguments, so "DEBUG" on its own
        // would be taken as a file name.
        if ((args.length == 2) && (args[1].equalsIgnoreCase("DEBUG"))) {
            Utils.debug = true;
        }
        // Created before the tabs and before any load, because unmarshalMarkingScheme and
        // cleanOptions write to it.
        Utils.MessagePanel = new MessagePanel();
        JTabbedPane tabPane = createTabs();
        JSplitPane panel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tabPane,
                Utils.MessagePanel);
        // A weight of 0 gives all extra height from resizing to the bottom component, the message
        // panel. The tabs keep their size.
        panel.setResizeWeight(0);
        int infoAreaHeight = Utils.getProperty("MainInfoAreaMinimumHeight", 100);
        int infoAreaWidth = Utils.getProperty("MainInfoAreaMinimumWidth", 0);
        // The sizes come from properties, with the second argument of getProperty used when a key
        // is absent.
        Utils.MessagePanel.setMinimumSize(new Dimension(infoAreaWidth, infoAreaHeight));
        GridBagLayout layout = new GridBagLayout();
        getContentPane().setLayout(layout);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.fill = GridBagConstraints.BOTH;
        getContentPane().add(panel, constraints);
        // pack sizes the window from preferred sizes before the tab minimum is applied. The
        // minimum then limits how far the split divider can move.
        pack();
        int tabPaneHeight = Utils.getProperty("MainTabAreaMinimumHeight", 550);
        int tabPaneWidth = Utils.getProperty("MainTabAreaMinimumWidth", 650);
        tabPane.setMinimumSize(new Dimension(tabPaneWidth, tabPaneHeight));
        StringBuffer sb = new StringBuffer();
        // A scheme is only loaded when a path is given. Otherwise the default scheme built above
        // stays in use.
        if (args.length > 0) {
            schemePathAndFilename = args[0];
            sb.append("<p>" + "Marking scheme specified as: "
                    + schemePathAndFilename);
            // Runs after createTabs, because a successful load calls
            // configs.resetSpreadsheetFilenames and updateAllViews refreshes every tab.
            unmarshalMarkingScheme();
            updateAllViews();
        }
        sb.append("<br>Please use the Help tab for more information");
        sb.append("<br>Properties loaded from '" + Utils.propertiesFilename + "'");
        sb.append("<br>Found at: " + Utils.WorkingDir);
        sb.append("<br>" + Utils.userDictionaryInfo + "\n");
        Utils.MessagePanel.displayMessage(sb.toString());
        addComponentListener(this);
        // This setting lasts only until main sets DO_NOTHING_ON_CLOSE.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    /**
     * Builds each view and fills it from the matching part of the current scheme before adding it.
     * The results view is given the overview controller, so overview has to exist before results.
     */
    private JTabbedPane createTabs() {
        configs = new ConfigurationTypeViewController(this);
        // Each view is filled from the default scheme first. A load from the command line later
        // refreshes them all through updateAllViews.
        configs.updateView(markingScheme.getConfigurations());
        overview = new OverviewTypeViewController(this);
        overview.updateView(markingScheme.getOverview());
        assignments = new AssignmentListViewerAssessment(this);
        assignments.updateView(markingScheme.getAssessment());
        help = new HelpPanel(this);
        results = new StudentListViewerResults(this, overview);
        results.updateView(markingScheme);
        feedback = new StudentListViewerFeedback(this, markingScheme);
        feedback.updateView(markingScheme);
        JTabbedPane tabbedPane = new JTabbedPane();
        Utils.debug(tabbedPane, Color.MAGENTA);
        tabbedPane.setOpaque(true);
        tabbedPane.addTab(overviewTabLabelText, overview);
        // The first tab added becomes the selected tab, so overview is the view that stateChanged
        // must flush on the first switch.
        activeTab = overview;
        tabbedPane.addTab(assessmentTabLabelText, assignments);
        tabbedPane.addTab(resultsTabLabelText, results);
        tabbedPane.addTab(feedbackTabLabelText, feedback);
        tabbedPane.addTab(spreadsheetTabLabelText, configs);
        tabbedPane.addTab(helpTabLabelText, help);
        // The listener is added last, so the selection change from adding the first tab does not
        // call stateChanged before activeTab and the views are set up.
        tabbedPane.addChangeListener(this);
        return tabbedPane;
    }

    /**
     * Replaces the field with a new scheme from the JAXB ObjectFactory, with empty overview,
     * configuration and cohort objects, and returns it. It fills in defaults from the two view
     * controllers, forgets the file name, and clears every selection index.
     */
    public Markingscheme manufactureMarkingscheme() {
        ObjectFactory factory = new ObjectFactory();
        markingScheme = factory.createMarkingscheme();
        markingScheme.setOverview(factory.createOverviewType());
        markingScheme.setConfigurations(factory.createConfigurationType());
        markingScheme.setCohort(factory.createCohortType());
        markingScheme.getOverview().setHighlighting("ROWS");
        markingScheme.getOverview().setMarkingSchemeName(defaultMarkingSchemeName);
        markingScheme.getOverview().setModuleCode(defaultModuleCode);
        markingScheme.getOverview().setModuleName(defaultModuleName);
        // Made from the double 1.0, so the version is exactly 1.
        markingScheme.getOverview().setVersion(new BigDecimal(1.0));
        markingScheme.getConfigurations().setStudentListFirstStudentRow(OverviewTypeViewController.defaultStudentListFirstStudentRow);
        markingScheme.getConfigurations().setStudentListIdColumn(OverviewTypeViewController.defaultStudentListIdColumn);
        markingScheme.getConfigurations().setStudentListNameColumn(OverviewTypeViewController.defaultStudentListNameColumn);
        markingScheme.getConfigurations().setStudentListEmailColumn(OverviewTypeViewController.defaultStudentListEmailColumn);
        markingScheme.getConfigurations().setPassmark(ConfigurationTypeViewController.defaultPassmark);
        markingScheme.getConfigurations().setStudentListName(OverviewTypeViewController.defaultStudentListName);
        markingScheme.getConfigurations().setCoveringNote(""); // We don't want to see this text field ...
        markingScheme.getConfigurations().setFeedbackDefaultWidth(ConfigurationTypeViewController.defaultFeedbackDefaultWidth);
        markingScheme.getConfigurations().setIndividualCommentsDefaultWidth(ConfigurationTypeViewController.defaultIndividualCommentsDefaultWidth);
        markingScheme.getConfigurations().setMarksColumnsDefaultWidth(ConfigurationTypeViewController.defaultMarksColumnsDefaultWidth);
        markingScheme.getConfigurations().setStudentIdDefaultWidth(ConfigurationTypeViewController.defaultStudentIdDefaultWidth);
        markingScheme.getConfigurations().setGradeDescriptionRowHeightInPoints(ConfigurationTypeViewController.defaultGradeDescriptionRowHeightInPoints);
        markingScheme.getConfigurations().setSheetMagnification(ConfigurationTypeViewController.defaultSheetMagnification);
        // A null path makes unmarshalMarkingScheme and marshalBackupMarkingScheme return at once,
        // until a name is set.
        setMarkingSchemePathAndFileName(null); // We don't know a name for this marking scheme ...
        // Does nothing during construction, since configs is not created yet. Later it resets the
        // spreadsheet names for the new empty scheme.
        resetSpreadsheetFilenames();
        // A new scheme has no assessments, tasks, grades or students, so no index can point at
        // anything.
        currentSelectedAssessmentIndex = -1; // nothing selected
        currentSelectedTaskIndex = -1;
        currentSelectedGradeIndex = -1;
        currentSelectedStudentIndex = -1;
        return markingScheme;
    }

    /*
     *	Retrieve the marking scheme in XML and create a marking scheme object
     * 	Perform some validation
     */
    public void unmarshalMarkingScheme() {
        // The method gives no result. Success or failure is reported only through the message
        // panel, dialogs, and whether markingScheme was replaced.
        if (schemePathAndFilename == null) {
            return;
        } // nothing to unmarshal
        Utils.MessagePanel.clearErrors();
        /*
         * Add the marking scheme suffix if absent
         */
        if (!schemePathAndFilename.endsWith(".xml") && !schemePathAndFilename.endsWith(appFileExtension)) {
            // For example, "Prog_Y1" becomes "Prog_Y1.mfax", while "Prog_Y1.xml" is kept as is.
            // The field itself is changed, so the later messages and the name check use the
            // suffixed path.
            schemePathAndFilename += appFileExtension;
        }
        JAXBContext context = null;
        Unmarshaller unmarshaller = null;
        try {
            context = JAXBContext.newInstance(xmlSchemaName);
        } catch (Exception e) {
            Utils.MessagePanel.displaySystemError("Can't open schema: " + xmlSchemaName + e);
        }
        try {
            unmarshaller = context.createUnmarshaller();
        } catch (Exception e) {
            Utils.MessagePanel.displaySystemError("Fatal Error: Can't create unmarshaller " + xmlSchemaName);
            return;
        }
        // Register a listener to handle marshalling errors
        XmlValidationListener vListener = new XmlValidationListener();
        // The listener records validation events. Its errorsOccured flag is checked only after the
        // whole document has been read.
        try {
            unmarshaller.setEventHandler(vListener);
        } catch (JAXBException je) {
            Utils.MessagePanel.displaySystemError("WARNING: can't register XML validation handler" + '\n' + je);
        }
        // instruct the unmarshaller to validate against the xsd description of the marking scheme.
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // If the schema can't be found or parsed, loading still goes ahead without validation, and
        // only an error message is shown.
        try {
            spreadsheets.Utils schemaUtils = new spreadsheets.Utils();
            URL schemaUrl = schemaUtils.getMarkingSchemaFile(MARKING_SCHEMA_NAME);
            Schema schema = schemaFactory.newSchema(schemaUrl);
            unmarshaller.setSchema(schema);
        } catch (Exception e) {
            Utils.MessagePanel.displayError("Can't find schema description: " + MARKING_SCHEMA_NAME + " no xml validation possible "
                    + "(this could lead to obscure error messages in the event of marking scheme errors)");
        }
        // try-with-resources closes the input stream on every path, including the early returns in
        // the catch blocks.
        try (FileInputStream in = new FileInputStream(schemePathAndFilename)) {
            // read without DTDs or external entities
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // With DTDs and external entities turned off, the stream reader does not expand
            // DOCTYPE declarations or load entities named in the file.
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // markingScheme is only replaced if unmarshal returns. A missing or unreadable file
            // leaves the previous scheme in place.
            markingScheme = (Markingscheme) unmarshaller.unmarshal(
                    xmlInputFactory.createXMLStreamReader(in));
        } catch (FileNotFoundException e) {
            // Both the message panel and a dialog report the missing file. The path shown already
            // has the added suffix.
            Utils.MessagePanel.displayError("Can't find file " + schemePathAndFilename);
            Utils.messageDialog("Can't find file " + schemePathAndFilename, this);
            return;
        } catch (JAXBException | XMLStreamException | IOException e) {
            Utils.MessagePanel.displayError("Can't unmarshall " + schemePathAndFilename + "Refer to terminal output for details");
            Utils.messageDialog("Invalid or corrupted file ! " + schemePathAndFilename, this);
            e.printStackTrace();
            return;
        }
        // By this point the new scheme has already replaced the old one. Returning here skips the
        // name check, the spreadsheet name reset and the selection reset.
        if (vListener.errorsOccured) {
            Utils.MessagePanel.displayWarning("The marking scheme '" + schemePathAndFilename + " is incomplete" + '\n'
                    + "<br>Please correct the marking scheme description !" + "<br>Error details on the assessments page message area");
            return;
        }
        Utils.MessagePanel.displayMessage("Marking scheme: '" + markingScheme.getOverview().getMarkingSchemeName()
                + "'" + "<br>loaded from file: " + schemePathAndFilename);
        /*
         * Make sure that the marking scheme name represented by the currently loaded
         * marking scheme file is the same as the marking scheme name in the
         * filename
         */
        String generated_name = markingScheme.getOverview().getMarkingSchemeName() + "_" +
                getMarkingScheme().getCohort().getYear() + appFileExtension;
        // The file name is compared with markingSchemeName + "_" + year + appFileExtension, built
        // from the loaded data. Any difference, including a ".xml" suffix, leads to the rename
        // dialog.
        if (!generated_name.equals(getFileNameOnly())) {
            // For a file "Old_Y1.xml" with year "Y1", "_Y1", the app extension and ".xml" are
            // stripped to leave "Old". That becomes the scheme name, so the next generated name
            // is "Old_Y1.mfax". String.replace removes every occurrence of "_Y1", not only a
            // trailing one.
            String new_name = getFileNameOnly(); // make the new default marking scheme name correspond to the current filename
            new_name = new_name.replace("_" + getMarkingScheme().getCohort().getYear(), "");
            new_name = new_name.replace(appFileExtension, "");
            new_name = new_name.replace(".xml", "");
            Utils.messageDialog("Marking scheme filename does not match specified filename and year: \n" +
                    "file will be saved as: \n" +
                    new_name + "_" + getMarkingScheme().getCohort().getYear() + appFileExtension + '\n' +
                    "Change 'Marking scheme (file) name' and 'Year' if required. ", this);
            // Only the scheme name in the model changes. The path that was loaded is left as it
            // was.
            markingScheme.getOverview().setMarkingSchemeName(new_name);
        }
        // configs is not null here, because the constructor calls this method only after
        // createTabs.
        configs.resetSpreadsheetFilenames(); // apply default filenames if not already set
        configs.updateLocalModel(); // make sure that any naming altered by the function above is set in the server model.
        currentSelectedAssessmentIndex = -1; // nothing selected
        currentSelectedTaskIndex = -1;
        currentSelectedGradeIndex = -1;
        currentSelectedStudentIndex = -1;
    }

    /*
     * 	Marshal current marking scheme to disk
     */
    public void marshalMarkingScheme() {
        Utils.MessagePanel.clearErrors();
        // clean up any options to remove blank grades (happens when grades are
        // added and then deleted).
        if (!cleanOptions()) {
            // The save continues even when cleanOptions returns false. An incomplete scheme is
            // still written, with a warning.
            Utils.MessagePanel.displayWarning("Marking scheme is incomplete: " + schemePathAndFilename + " and should be completed before use.");
        }
        JAXBContext context = null;
        Marshaller marshaller = null;
        FileOutputStream outputStream;
        try {
            // The output file is opened before the JAXB context is built, so creating it is the
            // first thing that can fail.
            outputStream = new FileOutputStream(schemePathAndFilename);
        } catch (Exception e) {
            Utils.MessagePanel.displayError("Can't open output file: " + schemePathAndFilename
                    + "\n please select another folder or name");
            // After a failed open, the scheme has no current path. A later backup is skipped until
            // a new name is set.
            schemePathAndFilename = null; // none currently valid
            return;
        }
        try {
            context = JAXBContext.newInstance(xmlSchemaName);
        } catch (Exception e) {
            Utils.MessagePanel.displayError("Can't open schema: " + xmlSchemaName + e);
        }
        try {
            marshaller = context.createMarshaller();
        } catch (Exception e) {
            Utils.MessagePanel.displaySystemError("Can't create unmarshaller " + xmlSchemaName);
            // The application ends if no marshaller can be made. No later step can run without
            // one.
            System.exit(1);
        }
        // Register a listener to handle marshalling errors
        XmlValidationListener vListener = new XmlValidationListener();
        try {
            marshaller.setEventHandler(vListener);
        } catch (JAXBException je) {
            Utils.MessagePanel.displaySystemError("WARNING: can't register XML validation handler" + '\n' + je);
        }
        // instruct the marshaller to validate against the xsd description of the mark scheme.
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // The schema makes the marshaller validate while writing. If loading the schema fails, the
        // file is written without validation.
        try {
            spreadsheets.Utils schemaUtils = new spreadsheets.Utils();
            URL schemaUrl = schemaUtils.getMarkingSchemaFile(MARKING_SCHEMA_NAME);
            Schema schema = schemaFactory.newSchema(schemaUrl);
            marshaller.setSchema(schema);
        } catch (Exception e) {
            Utils.MessagePanel.displayError("Can't find schema description: " + MARKING_SCHEMA_NAME + " no xml validation possible "
                    + "(the integrity of the marking scheme cannot be guaranteed)");
        }
        try {
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // Formatted output writes indented XML. The whole scheme, as trimmed by cleanOptions,
            // is written to the stream opened above.
            marshaller.marshal(markingScheme, outputStream);
        } catch (Exception e) {
            Utils.MessagePanel.displayError("Can't marshall " + schemePathAndFilename + e + "<br> File not saved");
            try {
                outputStream.close();
            } catch (IOException e1) {
            }
            return;
        }
        try {
            outputStream.close();
        } catch (Exception e) {
            Utils.MessagePanel.displaySystemError("Can't close output file: " + schemePathAndFilename);
            return;
        }
        // Validation events are checked only after the file has been written and closed. A scheme
        // with errors is still saved, and the message says it is not fully valid.
        if (vListener.errorsOccured) {
            Utils.MessagePanel.displayError("Saved marking scheme '" + schemePathAndFilename + "' is not fully valid"
                    + "<br>Please correct or complete before use. "
                    + "<br>Refer to Assessments tab message area for details.");
            return;
        }
        Utils.MessagePanel.displayMessage("File written as: " + schemePathAndFilename);
    }

    /*
     * 	Attempt to write a backup of the current marking scheme to disk silently (failures are ignored)
     */
    public void marshalBackupMarkingScheme() {
        // Backups are on unless the property turns them off. The path check below also skips
        // backups for an unnamed scheme.
        if (!Utils.getProperty("_AUTO_WRITE_REGULAR_BACKUP", true)) {
            return;
        }
        // A named scheme is needed because the backup name is built from the scheme path.
        if (schemePathAndFilename == null) {
            return;
        }
        cleanOptions(); // clean up any options to remove blank grades (happens when grades are added and then deleted).
        JAXBContext context = null;
        Marshaller marshaller = null;
        FileOutputStream outputStream;
        try {
            // For example, "/home/m/Prog_Y1.mfax" is backed up to
            // "/home/m/Prog_Y1.mfax-autosave-started " followed by the session stamp, in the same
            // folder as the scheme.
            outputStream = new FileOutputStream(schemePathAndFilename + "-autosave-started " + BackupFileExtension);
        } catch (Exception e) {
            return; // don't complain
        }
        // Each failure from here on closes the stream and returns without any message. No schema
        // is set on this marshaller, so the backup is written without validation.
        try {
            context = JAXBContext.newInstance(xmlSchemaName);
        } catch (Exception e) {
            try {
                outputStream.close();
            } catch (IOException e1) {
            }
            return;
        }
        try {
            marshaller = context.createMarshaller();
        } catch (Exception e) {
            try {
                outputStream.close();
            } catch (IOException e1) {
            }
            return;
        }
        // Register a listener to handle marshalling errors
        XmlValidationListener vListener = new XmlValidationListener();
        try {
            marshaller.setEventHandler(vListener);
        } catch (JAXBException je) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
            return;
        }
        // The backup writes the same formatted XML as a normal save, using the model as trimmed by
        // cleanOptions.
        try {
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(markingScheme, outputStream);
        } catch (Exception e) {
            try {
                outputStream.close();
            } catch (IOException e1) {
            }
            return;
        }
        try {
            outputStream.close();
        } catch (Exception e) {
            return;
        } // close with no further report if we fail here ...
    }

    /**
     * Clean up any holes in the lists when grades are added and deleted, or
     * displays a warning if any assessments have zero percentage.
     */
    public boolean cleanOptions() {
        // Returns false if any assessment has no tasks, or any task has neither a maximum mark nor
        // grades. Zero percentages and zero maximum marks only add warnings. It also changes the
        // model: it clears grades on mark-based tasks and removes empty results.
        boolean result = true;
        StringBuffer errors = new StringBuffer();
        StringBuffer warnings = new StringBuffer();
        for (AssignmentType assignment : markingScheme.getAssessment()) {
            // compareTo is used instead of equals, so 0 and 0.00 both count as zero.
            if (assignment.getPercentage().compareTo(BigDecimal.ZERO) == 0) {
                warnings.append("Assessment: '" + assignment.getName()
                        + "' contributes zero percent to the module!<br>");
            }
            // An assessment with no tasks is an error, and the task loop below has nothing to do
            // for it.
            if (assignment.getTasks().getTaskItem().isEmpty()) {
                errors.append("Assessment: '" + assignment.getName()
                        + "' does not have any tasks.<br>");
                result = false;
            }
            for (TaskType task : assignment.getTasks().getTaskItem()) {
                if (task.getPercentage().compareTo(BigDecimal.ZERO) == 0) {
                    warnings.append("Assessment: '" + assignment.getName()
                            + "', Task: '" + task.getName()
                            + "' contributes zero percent to the module!<br>");
                }
                /*
                 * If a task supports mark entry and has a maximum then only action no grade entry
                 * otherwise grade entry is supported.
                 */
                if (task.getMarks().getMaximumMark() != null) {
                    // When a maximum mark is set, the task is marked by number, so its grade list
                    // is cleared. A task then holds either a maximum mark or grades, never both,
                    // once this has run.
                    task.getMarks().getGradeItem().clear();
                    if (task.getMarks().getMaximumMark().compareTo(BigDecimal.ZERO) == 0) {
                        warnings.append("Assessment: '" + assignment.getName()
                                + "', Task: '" + task.getName()
                                + "' Maximum mark for is zero!<br>");
                    }
                } else if (task.getMarks().getGradeItem().isEmpty()) {
                    errors.append("Assessment: '" + assignment.getName()
                            + ", '" + task.getName()
                            + "' does not have grades (or maximum mark). <br>");
                    result = false;
                }
                // tidy up empty result entries.
                Vector<ResultType> resultsToRemove = new Vector<ResultType>();
                // Empty results are collected first and removed after the loop, so the list is not
                // changed while it is being iterated.
                for (ResultType resultType : task.getResults()) {
                    if (resultType.getMarks().getGrade() == null
                            && resultType.getMarks().getMark() == null) {
                        // entry for task has become empty.
                        resultsToRemove.add(resultType);
                    }
                }
                // Removes each result whose grade and mark are both null, such as one whose values
                // were cleared after being entered.
                task.getResults().removeAll(resultsToRemove);
            }
        }
        // The message area is only cleared when there is something new to report. A clean scheme
        // leaves earlier messages in place.
        if (warnings.length() > 0 || errors.length() > 0) {
            Utils.MessagePanel.clearErrors();
        }
        if (warnings.length() > 0) {
            Utils.MessagePanel.displayWarning(warnings.toString());
        }
        if (errors.length() > 0) {
            Utils.MessagePanel.displayError(errors.toString());
        }
        // Only errors decide the result. Warnings are shown but still return true.
        return result;
    }

    /**
     * Builds an HTML summary. The first line, in bold, lists the assessment percentages and their
     * total. Below it, each assessment has a line adding up its task percentages.
     */
    public String getSummary() {
        StringBuffer moduleResult = new StringBuffer();
        StringBuffer assignmentsResult = new StringBuffer();
        double totalModuleContribs = 0;
        double totalAssignments = 0;
        DecimalFormat df = new DecimalFormat("###.##");
        // Only a null list gives the "No Assessments" text. An empty list goes on to the string
        // handling below.
        if (markingScheme.getAssessment() == null) {
            return "No Assessments";
        }
        {
            moduleResult.append("Assessment contributions to module: ");
            for (AssignmentType assignment : markingScheme.getAssessment()) {
                // For example, assessments of 40 and 60 give a module total of 100%. DecimalFormat
                // "###.##" prints that as "100" and prints 33.333 as "33.33".
                totalModuleContribs += assignment.getPercentage().doubleValue();
                moduleResult.append(assignment.getPercentage().doubleValue() + " + ");
                assignmentsResult.append("'" + assignment.getName() + "': ");
                if (assignment.getTasks().getTaskItem().isEmpty()) {
                    assignmentsResult.append("Assesment has no tasks.\n");
                }
                double totalTasks = 0;
                for (TaskType task : assignment.getTasks().getTaskItem()) {
                    totalTasks += task.getPercentage().doubleValue();
                    assignmentsResult.append(task.getPercentage().doubleValue()
                            + " + ");
                }
                // Removes the trailing " +" left by the task loop, so "50.0 + 50.0 + " is followed
                // by " = 100%".
                assignmentsResult.delete(assignmentsResult.length() - 3,
                        assignmentsResult.length() - 1); // delete last + sign
                assignmentsResult.append(" = " + df.format(totalTasks) + "%");
                // Adds each assessment's task total, weighted by its share of the module. For
                // example, tasks adding to 80 in a 40% assessment give 32, and 100 in a 60%
                // assessment gives 60, so the overall figure is 92%.
                totalAssignments += totalTasks
                        * assignment.getPercentage().doubleValue() / 100.0;
                assignmentsResult.append("<br>");
            }
            // Removes the last "+" of the module list before the total is added.
            moduleResult.delete(moduleResult.length() - 2, moduleResult.length() - 1);
            moduleResult.append(" = " + df.format(totalModuleContribs) + "%");
            return "<b>" + moduleResult.toString() + "</b>"
                    + " (total allocatable marks ignoring task/assignment choices: "
                    + df.format(totalAssignments) + "%)"
                    + "<br>" + assignmentsResult.toString();
        }
    }

    /**
     * Only the view that is currently shown is refreshed. In a JTabbedPane only the selected tab's
     * component is visible. validate then lays out the window again.
     */
    public void updateView() {
        // The views are refreshed in this fixed order. Overview also refreshes its student info
        // area before its own fields.
        if (configs.isVisible()) {
            configs.updateView(markingScheme.getConfigurations());
        }
        if (overview.isVisible()) {
            overview.UpdateStudentInfoArea();
            overview.updateView(markingScheme.getOverview());
        }
        if (assignments.isVisible()) {
            assignments.updateView(markingScheme.getAssessment());
        }
        if (results.isVisible()) {
            results.updateView(markingScheme);
        }
        if (feedback.isVisible()) {
            feedback.updateView(markingScheme);
        }
        validate();
    }

    /**
     * Refreshes every view whether or not it is visible, for changes such as a newly loaded scheme
     * that affect all tabs. It then clears refreshAll.
     */
    public void updateAllViews() {
        results.updateView(markingScheme);
        feedback.updateView(markingScheme);
        assignments.updateView(markingScheme.getAssessment());
        overview.updateView(markingScheme.getOverview());
        configs.updateView(markingScheme.getConfigurations());
        // refreshAll is cleared here even when no caller had set it.
        refreshAll = false;
    }

    public int getCurrentSelectedAssessmentIndex() {
        return currentSelectedAssessmentIndex;
    }

    public int getCurrentSelectedTaskIndex() {
        return currentSelectedTaskIndex;
    }

    public int getCurrentSelectedGradeIndex() {
        return currentSelectedGradeIndex;
    }

    public int getCurrentSelectedStudentIndex() {
        return currentSelectedStudentIndex;
    }

    /**
     * Moving to a different assessment puts task and grade back to 0, not -1. For example, a
     * change from 2 to 3 gives task 0 and grade 0. Setting the same value keeps them.
     */
    public void setCurrentSelectedAssessmentIndex(int v) {
        if (v != currentSelectedAssessmentIndex) {
            currentSelectedTaskIndex = 0;
            currentSelectedGradeIndex = 0;
        }
        currentSelectedAssessmentIndex = v;
    }

    /**
     * A new task index resets the grade to 0. The same task index keeps the grade.
     */
    public void setCurrentSelectedTaskIndex(int v) {
        if (v != currentSelectedTaskIndex) {
            currentSelectedGradeIndex = 0;
        }
        currentSelectedTaskIndex = v;
    }

    public void setCurrentSelectedGradeIndex(int v) {
        currentSelectedGradeIndex = v;
    }

    /**
     * With no students in the cohort, the index is set to -1 whatever value is passed.
     */
    public void setCurrentSelectedStudentIndex(int v) {
        if (getMarkingScheme().getCohort().getStudents().isEmpty()) {
            currentSelectedStudentIndex = -1;
        } else {
            currentSelectedStudentIndex = v;
        }
    }

    /**
     * Called by the tab pane when the selected tab changes. When it runs, the new tab is already
     * visible, while activeTab still refers to the tab being left.
     */
    @Override
    public void stateChanged(ChangeEvent evt) {
        // Pushes edits from the tab being left into the model before any view is refreshed, so
        // those edits appear in the new tab and in the backup.
        activeTab.updateModel();
        // Only the newly selected tab is visible, so these checks set activeTab to exactly that
        // tab.
        if (configs.isVisible()) {
            activeTab = configs;
        }
        if (assignments.isVisible()) {
            // Going from results to assessments refreshes the assessment view here, since
            // assessments cannot be edited from the results tab.
            if (activeTab == results) {
                assignments.updateView(markingScheme.getAssessment());
            }
            activeTab = assignments;
        }
        if (overview.isVisible()) {
            activeTab = overview;
        }
        if (results.isVisible()) {
            activeTab = results;
        }
        if (feedback.isVisible()) {
            activeTab = feedback;
        }
        if (help.isVisible()) {
            activeTab = help;
        }
        // Every switch replaces the message area with the percentage summary from getSummary.
        Utils.MessagePanel.clearErrors();
        Utils.MessagePanel.displayMessage(getSummary());
        updateView();
        // Each switch writes a backup, as long as the scheme has a path and backups are turned on.
        marshalBackupMarkingScheme();
    }

    /*
     * Class: WindowListener
     *
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
     */
    @Override
    public void windowActivated(WindowEvent arg0) {
        // do nothing
    }

    @Override
    public void windowClosed(WindowEvent arg0) {
        // do nothing
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
     */
    @Override
    public void windowClosing(WindowEvent arg0) {
        // Properties and a backup are saved before the user is asked. They are written even when
        // the user decides not to quit.
        Utils.saveProperties();
        marshalBackupMarkingScheme();
        // Ends the program only when the user confirms. Otherwise, because of DO_NOTHING_ON_CLOSE,
        // the window stays open.
        if (Utils.confirmDialog("Quit", "Exit the Marking scheme and Feedback Assistant?", this)) {
            System.exit(0);
        }
    }

    @Override
    public void windowDeactivated(WindowEvent arg0) {
    }

    @Override
    public void windowDeiconified(WindowEvent arg0) {
    }

    @Override
    public void windowIconified(WindowEvent arg0) {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
     */
    @Override
    public void windowOpened(WindowEvent arg0) {
        // do nothing
    }

    /*
     * Class: ComponentListener
     *
     * (non-Javadoc)
     *
     * @see java.awt.event.ComponentListener#componentHidden(java.awt.event.ComponentEvent)
     */
    @Override
    public void componentHidden(ComponentEvent arg0) {
        // do nothing
    }

    @Override
    public void componentMoved(ComponentEvent arg0) {
        // do nothing
    }

    @Override
    public void componentResized(ComponentEvent arg0) {
        // Lays out the content again after a resize, so the split pane and tabs fit the new frame
        // size.
        validate();
    }

    @Override
    public void componentShown(ComponentEvent arg0) {
        // do nothing
    }
}
