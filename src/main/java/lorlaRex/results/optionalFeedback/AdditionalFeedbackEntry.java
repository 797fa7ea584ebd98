package lorlaRex.results.optionalFeedback;

import javax.swing.JFrame;

/**
 * The per-student feedback window of the Results tab. Bare until its own issue is done.
 */
@SuppressWarnings("serial")
public class AdditionalFeedbackEntry extends JFrame {
}
