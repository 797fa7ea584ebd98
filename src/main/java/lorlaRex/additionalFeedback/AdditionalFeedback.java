/*
 * A non-modal dialog (the false passed to super) for editing the optional feedback items of one
 * grade. showFor binds a grade, and refresh rebuilds the list from that grade's items and selects
 * one by index. Typing in the text area goes through edited, which writes into the selected item
 * and its list row at once. The loading flag is raised while refresh runs, so the selection and
 * document events caused by its own updates are ignored. Add appends an empty item and selects it,
 * and Remove deletes the current item and clears the selection.
 */
package lorlaRex.additionalFeedback;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import io.github.geniot.jortho.SpellChecker;

import lorlaRex.utils.Utils;

import uk.ac.aber.users.nns.marking.FeedbackType;
import uk.ac.aber.users.nns.marking.GradeType;
import uk.ac.aber.users.nns.marking.ObjectFactory;

/**
 * The optional feedback window of the Assessments tab: the optional feedback texts of one grade.
 * Which students get an item is chosen on the Results tab.
 */
@SuppressWarnings("serial")
public class AdditionalFeedback extends JDialog implements DocumentListener {
    private GradeType grade;
    private FeedbackType item; // the item being edited, null when none
    /**
     * True only while refresh fills the list and text area, so their listeners do not treat that
     * filling as a user edit.
     */
    private boolean loading = false;
    private DefaultListModel<String> texts = new DefaultListModel<String>();
    private JList<String> list = new JList<String>(texts);
    private JTextArea text = new JTextArea(4, 40);
    private JButton add = new JButton("Add");
    private JButton remove = new JButton("Remove");

    public AdditionalFeedback(Frame owner) {
        super(owner, false);
        Utils.debug(getContentPane(), Color.ORANGE);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setPrototypeCellValue("An optional feedback text of some length"); // keeps empty rows visible
        list.setVisibleRowCount(6);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setToolTipText(Utils.makeToolTip("Text of the selected item; choose the students\n"
                + "who get it on the Results tab."));
        SpellChecker.register(text);
        text.getDocument().addDocumentListener(this);
        list.addListSelectionListener(e -> {
            // Skips events raised while refresh is running and the intermediate events of a mouse
            // drag, so the list is rebuilt once per real selection.
            if (!loading && !e.getValueIsAdjusting()) {
                refresh(list.getSelectedIndex());
            }
        });
        add.addActionListener(e -> {
            FeedbackType f = new ObjectFactory().createFeedbackType();
            // Starts with an empty string rather than null, so the new list row and the text area
            // have text to show.
            f.setFeedback("");
            grade.getOptionalFeedback().add(f);
            // The new item is last in the grade's list, so size() - 1 selects it. For example,
            // with two items the new one is at index 2.
            refresh(grade.getOptionalFeedback().size() - 1);
            text.requestFocusInWindow();
        });
        remove.addActionListener(e -> {
            // Removes the edited item by identity. The button is only enabled while item is not
            // null, so there is always something to remove.
            grade.getOptionalFeedback().remove(item);
            refresh(-1);
        });
        JPanel buttons = new JPanel(new GridLayout(1, 0));
        buttons.add(add);
        buttons.add(remove);
        getContentPane().add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(list),
                new JScrollPane(text)), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Hiding keeps the dialog alive, so later calls to showFor can reuse it with another
        // grade.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    /**
     * Shows the window on this grade's optional feedback.
     */
    public void showFor(GradeType grade) {
        this.grade = grade;
        setTitle("Optional feedback for grade '" + grade.getGrade() + "'");
        refresh(-1);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        toFront();
    }

    private void refresh(int selected) {
        loading = true;
        texts.clear();
        for (FeedbackType f : grade.getOptionalFeedback()) {
            texts.addElement(f.getFeedback());
        }
        // An index of -1 means nothing is selected. This leaves item null, which also disables the
        // text area and the Remove button below.
        item = selected >= 0 ? grade.getOptionalFeedback().get(selected) : null;
        list.setSelectedIndex(selected);
        text.setText(item == null ? "" : item.getFeedback());
        text.setEnabled(item != null);
        remove.setEnabled(item != null);
        loading = false;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        edited();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        edited();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        edited();
    }

    private void edited() {
        if (!loading && item != null) {
            item.setFeedback(text.getText());
            // Keeps the list row in step with the text on every keystroke. The selected index
            // matches item because refresh set both from the same index.
            texts.set(list.getSelectedIndex(), text.getText());
        }
    }
}
