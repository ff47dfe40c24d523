/*
 * Holds one form field's name, an optional charset and its raw bytes, and decodes the bytes to
 * text on request.
 */
package jalvotia.upload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class FieldEntity implements Entity {
    private String name;
    private String encoding;
    private byte[] value;

    public FieldEntity(String name) {
        this.name = name;
        encoding = null;
    }

    public FieldEntity(String name, String encoding) {
        this.name = name;
        this.encoding = encoding;
    }

    public OutputStream getOutputStream() throws IOException {
        // Each call returns a fresh buffer that is not kept, so written bytes reach this entity
        // only through setValue.
        return new ByteArrayOutputStream();
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
    
    public void setValue(String value) {
        // Encodes with the platform default charset.
        this.value = value.getBytes();
    }

    public String getStringValue() throws UnsupportedEncodingException {
        return getStringValue(encoding);
    }

    public String getStringValue(String encoding)
        throws UnsupportedEncodingException {
        // A null encoding, as set by the one-argument constructor, decodes with the platform
        // default charset.
        if (encoding != null) {
            return new String(value, 0, value.length, encoding);
        } else {
            return new String(value, 0, value.length);
        }
    }

    public String getContentType() {
        return "";
    }

    public String getName() {
        return name;
    }

    public boolean isFile() {
        return false;
    }

    public boolean isField() {
        return true;
    }
}
