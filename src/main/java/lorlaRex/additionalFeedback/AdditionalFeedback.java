package lorlaRex.additionalFeedback;

import javax.swing.JFrame;

/**
 * The optional feedback window of the Assessments tab. Bare until its own issue is done.
 */
@SuppressWarnings("serial")
public class AdditionalFeedback extends JFrame {
}
