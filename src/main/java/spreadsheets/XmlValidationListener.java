package spreadsheets;

import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.ValidationEventLocator;

import lorlaRex.utils.Utils;

/**
 * Reports each problem met while reading or writing a marking scheme and lets the work go on.
 */
public class XmlValidationListener implements ValidationEventHandler {
    public boolean errorsOccured = false;

    @Override
    public boolean handleEvent(ValidationEvent event) {
        errorsOccured = true;
        ValidationEventLocator locator = event.getLocator();
        Utils.MessagePanel.displayError(Utils.TextToHtml(event.getMessage())
                + (locator == null ? "" : " (line " + locator.getLineNumber()
                        + ", column " + locator.getColumnNumber() + ")"));
        return true;
    }
}
