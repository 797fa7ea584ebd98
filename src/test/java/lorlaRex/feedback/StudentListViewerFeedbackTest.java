/*
 * Drives the feedback tab of the main window through its Swing controls. The first test checks
 * that the preview pane follows the list selections and the option buttons, and that selection
 * also flows back from the window. The second test starts a local GreenMail SMTP server and writes
 * a properties file pointing at it. It then counts the messages each mail button sends, and
 * finally checks the failure messages once the server is down. Each test must call open first,
 * because open sets both fields.
 */
package lorlaRex.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.JButton;
import javax.swing.JEditorPane;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import lorlaRex.LorlaRex;
import lorlaRex.TestSupport;
import lorlaRex.utils.Utils;

public class StudentListViewerFeedbackTest {

    private LorlaRex window;
    private StudentListViewerFeedback tab;

    /**
     * Loads the demo file into a new window and finds the feedback tab inside it.
     */
    private void open(File dir) {
        window = TestSupport.open(new File(dir, "Demo_2026.mfax").getPath());
        tab = TestSupport.find(window, StudentListViewerFeedback.class, null);
    }

    /**
     * Finds a button in the tab by its label text and clicks it.
     */
    private void click(String button) {
        TestSupport.find(tab, JButton.class, button).doClick();
    }

    @Test
    public void choosingAndOptionsChangeThePreview() throws Exception {
        open(TestSupport.folderWith("Demo_2026.mfax"));
        JEditorPane preview = TestSupport.find(tab, JEditorPane.class, null);
        tab.assessmentList.setSelectedIndex(0);
        tab.studentList.setSelectedIndex(0);
        // Choosing a student in the tab also sets the window's shared selected-student index.
        assertEquals(0, window.getCurrentSelectedStudentIndex());
        assertTrue(preview.getText().contains("Overall Mark: 42.0%."));
        tab.coarseGrade.doClick();
        assertTrue(preview.getText().contains("Overall Mark: D."));
        tab.fineGrade.doClick();
        assertTrue(preview.getText().contains("Overall Mark: D-."));
        // The all-students option puts every student's feedback into the preview, not only the
        // selected one.
        tab.allStudents.doClick();
        assertTrue(preview.getText().contains("Bob Ray") && preview.getText().contains("Cy Dow"));
        tab.assessmentList.clearSelection();
        assertTrue(preview.getText().contains("Select assessment and student"));
        tab.assessmentList.setSelectedIndex(0);
        tab.allStudents.doClick();
        // The selection also flows the other way: setting the window's index and calling
        // updateAllViews moves the tab's list to row 2.
        window.setCurrentSelectedStudentIndex(2);
        window.updateAllViews();
        assertEquals(2, tab.studentList.getSelectedIndex());
        // In plain text a student's section starts with the name, a blank line, then the course
        // code and assessment name.
        assertTrue(preview.getText().contains("Cy Dow\n\nCS101  Essay"));
        tab.html.doClick();
        assertTrue(preview.getText().contains("<b>Cy Dow</b>"));
    }

    @Test
    public void mailButtonsSendThroughTheServer() throws Exception {
        File dir = TestSupport.folderWith("Demo_2026.mfax");
        // Port 0 lets the system choose a free port, which is then read back with
        // getSmtp().getPort().
        GreenMail server = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
        server.start();
        try {
            // The properties file in the demo folder sets the SMTP port and the tutor address; it
            // is loaded before the window opens, so the tab uses these values.
            Files.write(new File(dir, Utils.propertiesFilename).toPath(), ("_SMTP_PORT="
                    + server.getSmtp().getPort() + "\n_TUTOR_EMAIL_ADDRESS=tutor@example.org\n").getBytes());
            Utils.loadProperties();
            open(dir);
            click("E-mail summary to tutor");
            // With nothing selected, the button only shows a message and sends nothing, which is
            // why two messages are counted later and not three.
            assertTrue(TestSupport.messages().contains("Choose an assessment and a student first"));
            tab.assessmentList.setSelectedIndex(0);
            tab.studentList.setSelectedIndex(0);
            click("E-mail summary to tutor");
            tab.html.doClick();
            click("E-mail summary to tutor");
            MimeMessage[] sent = server.getReceivedMessages();
            assertEquals(2, sent.length);
            assertEquals("SUMMARY CS101 Essay", sent[0].getSubject());
            assertTrue(sent[0].isMimeType("text/plain"));
            String plain = (String) sent[0].getContent();
            assertTrue(plain.contains("42.0%") && plain.contains("Bob Ray") && plain.contains("Cy Dow"));
            MimeMultipart parts = (MimeMultipart) sent[1].getContent();
            assertTrue(sent[1].isMimeType("multipart/alternative"));
            // The HTML summary is sent as multipart/alternative: its first part is the same text
            // as the plain summary, and the second part is HTML.
            assertEquals(plain.trim(), ((String) parts.getBodyPart(0).getContent()).trim());
            assertTrue(parts.getBodyPart(1).isMimeType("text/html"));

            click("E-mail student");
            // One student mail plus a copy to the tutor brings the total from 2 to 4.
            assertEquals(4, server.getReceivedMessages().length); // with the tutor's copy
            MimeMessage[] students = server.getReceivedMessagesForDomain("university.example");
            assertEquals("ann@university.example", students[0].getAllRecipients()[0].toString());

            click("E-mail all students");
            // summary, three students, report: no copy to anyone else
            assertEquals(9, server.getReceivedMessages().length);
            // Sending to all students adds five messages, for 9 in total, and three of them go to
            // student addresses, for 4 on the student domain.
            assertEquals(4, server.getReceivedMessagesForDomain("university.example").length);
            assertTrue(TestSupport.messages().contains("Feedback E-mails sent to all students"));
        } finally {
            server.stop();
        }
        // Once the server is stopped, sending fails, and the user sees both a general message and
        // one naming the tutor's address.
        click("E-mail summary to tutor");
        assertTrue(TestSupport.messages().contains("E-mail NOT sent"));
        assertTrue(TestSupport.messages().contains("E-mail to tutor@example.org failed"));
    }
}
