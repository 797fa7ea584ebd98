package lorlaRex.feedback;

import javax.swing.JPanel;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;

import uk.ac.aber.users.nns.marking.Markingscheme;

/**
 * The Feedback tab. Bare until its own issue is done.
 */
@SuppressWarnings("serial")
public class StudentListViewerFeedback extends JPanel implements LorlaRexTabable {

    public StudentListViewerFeedback(LorlaRex main, Markingscheme markingScheme) {
    }

    public void updateView(Markingscheme markingScheme) {
    }

    @Override
    public void updateModel() {
    }
}
