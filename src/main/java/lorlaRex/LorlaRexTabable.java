package lorlaRex;

/**
 * Implemented by each of the main window's tabs.
 */
public interface LorlaRexTabable {
    /**
     * Writes the tab's edits into the marking scheme; called on the tab being left.
     */
    void updateModel();
}
