package lorlaRex.results;

import javax.swing.JPanel;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;
import lorlaRex.configs.OverviewTypeViewController;

import uk.ac.aber.users.nns.marking.Markingscheme;

/**
 * The Results tab. Bare until its own issue is done.
 */
@SuppressWarnings("serial")
public class StudentListViewerResults extends JPanel implements LorlaRexTabable {

    public StudentListViewerResults(LorlaRex main, OverviewTypeViewController overview) {
    }

    public void updateView(Markingscheme markingScheme) {
    }

    @Override
    public void updateModel() {
    }
}
