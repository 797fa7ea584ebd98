package lorlaRex.configs;

import javax.swing.JPanel;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;

import uk.ac.aber.users.nns.marking.ConfigurationType;

/**
 * The Spreadsheet tab. Bare until its own issue is done.
 */
@SuppressWarnings("serial")
public class ConfigurationTypeViewController extends JPanel implements LorlaRexTabable {
    public static int defaultPassmark = 40;
    public static int defaultFeedbackDefaultWidth = 60;
    public static int defaultIndividualCommentsDefaultWidth = 60;
    public static int defaultMarksColumnsDefaultWidth = 10;
    public static int defaultStudentIdDefaultWidth = 12;
    public static int defaultGradeDescriptionRowHeightInPoints = 60;
    public static int defaultSheetMagnification = 100;

    public ConfigurationTypeViewController(LorlaRex main) {
    }

    public void updateView(ConfigurationType configuration) {
    }

    public void resetSpreadsheetFilenames() {
    }

    public void updateLocalModel() {
    }

    @Override
    public void updateModel() {
    }
}
