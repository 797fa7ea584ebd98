package lorlaRex.assessment;

import java.util.List;

import javax.swing.JPanel;

import lorlaRex.LorlaRex;
import lorlaRex.LorlaRexTabable;

import uk.ac.aber.users.nns.marking.AssignmentType;

/**
 * The Assessments tab. Bare until its own issue is done.
 */
@SuppressWarnings("serial")
public class AssignmentListViewerAssessment extends JPanel implements LorlaRexTabable {

    public AssignmentListViewerAssessment(LorlaRex main) {
    }

    public void updateView(List<AssignmentType> assessments) {
    }

    @Override
    public void updateModel() {
    }
}
