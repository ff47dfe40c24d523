/*
 * Common view of a multipart part, letting callers tell form fields from file uploads through
 * isFile and isField.
 */
package jalvotia.upload;

import java.io.IOException;
import java.io.OutputStream;

public interface Entity {
    public OutputStream getOutputStream()
                                        throws IOException;
    public String getContentType();
    public String getName();
    public boolean isFile();
    public boolean isField();
}
