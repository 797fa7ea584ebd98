package spreadsheets;

import java.net.URL;

public class Utils {
    /**
     * The XML schema shipped with the program, such as Marking.xsd.
     */
    public URL getMarkingSchemaFile(String name) {
        return getClass().getResource("/" + name);
    }
}
