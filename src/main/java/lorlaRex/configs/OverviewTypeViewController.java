package lorlaRex.configs;

import javax.swing.JPanel;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;

import uk.ac.aber.users.nns.marking.OverviewType;

/**
 * The Module tab. Bare until its own issue is done.
 */
@SuppressWarnings("serial")
public class OverviewTypeViewController extends JPanel implements LorlaRexTabable {
    public static int defaultStudentListFirstStudentRow = 2; // row 1 holds headings
    public static int defaultStudentListIdColumn = 1;
    public static int defaultStudentListNameColumn = 2;
    public static int defaultStudentListEmailColumn = 3;
    public static String defaultStudentListName = "students.csv";

    public OverviewTypeViewController(LorlaRex main) {
    }

    public void updateView(OverviewType overview) {
    }

    public void UpdateStudentInfoArea() {
    }

    @Override
    public void updateModel() {
    }
}
