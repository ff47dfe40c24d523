/*
 * Parses a multipart/form-data request body into form fields and uploaded files. The constructor
 * does all the work. It checks the content type, then reads parts in order through a
 * MultipartStream. Text parts are collected as FieldEntity lists in m_fields. Each file part goes
 * as a FileEntity to a FileHandler, which can already see the fields read before it. The getters
 * afterwards only read the two maps, and parameter lookups go through m_fieldReader, which shares
 * m_fields. On a read failure the handler's onError may run, and the file map travels with the
 * thrown FileUploadException.
 */
package jalvotia.upload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class AriUploader {
    /**
     * Maps a field name to a Vector of FieldEntity, one entry per part in arrival order, so a
     * repeated name keeps every value.
     */
    private HashMap m_fields = new HashMap();
    /**
     * Maps a field name to its FileEntity; a repeated file field name replaces the earlier entry.
     */
    private HashMap m_files = new HashMap();
    /**
     * Used here only for its parameter lookup methods over m_fields.
     */
    private DefaultFileHandler m_fieldReader = new DefaultFileHandler();

    public AriUploader(HttpServletRequest request, String saveDirectory,
        String encoding) throws IOException, FileUploadException {
        this(request, saveDirectory, encoding, null, null);
    }

    public AriUploader(HttpServletRequest request, String saveDirectory,
        String encoding, FileRenamePolicy policy, FileHandler handler)
        throws IOException, FileUploadException {

        String contentType = request.getContentType();
        // getHeaderParam returns null for a null content type, so this call can come before the
        // null check without throwing.
        String boundary = getHeaderParam(contentType, "boundary");

        if ((contentType == null)
                || !contentType.toLowerCase().startsWith("multipart/form-data")
                || (boundary == null)) {
            throw new FileUploadException(
                "Not a multipart/form-data request: " + contentType);
        }
        if (handler == null) {
            handler = new DefaultFileHandler();
        }
        // 필드 값은 DefaultFileHandler 의 getParameter 로 읽음
        m_fieldReader.fields = m_fields;

        File saveDir = new File(saveDirectory);
        // The boundary is encoded as ISO-8859-1, so each character becomes exactly one byte.
        MultipartStream multi = new MultipartStream(request.getInputStream(),
                boundary.getBytes("ISO-8859-1"));
        FileEntity fileEntity = null;

        try {
            boolean nextPart = multi.skipPreamble();

            while (nextPart) {
                HashMap headers = readHeaders(multi, encoding);
                String disposition = (String) headers.get("content-disposition");
                String name = getHeaderParam(disposition, "name");
                String filePath = getHeaderParam(disposition, "filename");

                if (filePath != null) {
                    // 예전 브라우저는 전체 경로를 보냄
                    String fileName = filePath.substring(Math.max(
                        filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')) + 1);

                    if (fileName.length() == 0) {
                        // An empty filename parameter becomes a null file name.
                        fileName = null;
                    }
                    fileEntity = new FileEntity(multi, name,
                        (String) headers.get("content-type"), fileName,
                        filePath, saveDir, policy);
                    fileEntity.setAttributeMap(headers);
                    m_files.put(name, fileEntity);
                    handler.onReady(m_fields, m_files, fileEntity);
                    // Skips whatever body the handler left unread, so readBoundary starts on the
                    // delimiter.
                    multi.discardBodyData();
                    fileEntity.setUploaded(true);
                    // Clearing the reference marks the part as finished, so the catch block sees a
                    // non-null entity only for a file cut off mid-read.
                    fileEntity = null;
                } else {
                    FieldEntity field = new FieldEntity(name, encoding);
                    ByteArrayOutputStream value =
                        (ByteArrayOutputStream) field.getOutputStream();
                    Vector values = (Vector) m_fields.get(name);

                    multi.readBodyData(value);
                    field.setValue(value.toByteArray());
                    if (values == null) {
                        values = new Vector();
                        m_fields.put(name, values);
                    }
                    values.addElement(field);
                }
                nextPart = multi.readBoundary();
            }
        } catch (IOException e) {
            // 필드에서 끊겨도 롤백이면 모든 파일을 지움
            if ((fileEntity != null) || handler.getRollbackOnError()) {
                handler.onError(m_fields, m_files, fileEntity);
            }
            FileUploadException fue = new FileUploadException(e.getMessage());
            fue.setUploadedFiles(m_files);
            throw fue;
        }
    }

    public String getParameter(String name) {
        return m_fieldReader.getParameter(name);
    }

    public String[] getParameterValues(String name) {
        return m_fieldReader.getParameterValues(name);
    }

    public Iterator getParameterNames() {
        return m_fieldReader.getParameterNames();
    }

    public Iterator getFileNames() {
        return m_files.keySet().iterator();
    }

    public FileEntity getFileEntity(String name) {
        return (FileEntity) m_files.get(name);
    }

    // 헤더 이름은 소문자로
    private static HashMap readHeaders(MultipartStream multi, String encoding)
        throws IOException {
        HashMap headers = new HashMap();
        // Splits on CR and LF, so the blank line ending the block yields no token. Lines without a
        // colon are dropped, and a repeated header keeps its last value.
        StringTokenizer lines = new StringTokenizer(multi.readHeaders(encoding), "\r\n");

        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            int colon = line.indexOf(':');

            if (colon != -1) {
                headers.put(line.substring(0, colon).trim().toLowerCase(),
                    line.substring(colon + 1).trim());
            }
        }

        return headers;
    }

    // "a; key=value; key2="value"" 에서 key 의 값. 따옴표 안의 ; 는 값으로 봄
    private static String getHeaderParam(String header, String key) {
        if (header == null) {
            return null;
        }
        // Parsing starts at the first ';', so the leading token such as "form-data" or the media
        // type is never taken as a parameter.
        int start = header.indexOf(';');

        while (start != -1) {
            int eq = header.indexOf('=', start);

            if (eq == -1) {
                break;
            }
            String paramName = header.substring(start + 1, eq).trim();
            String value = null;
            int end = eq + 1;

            // For a quoted value, as in name="doc", the value runs from just after the opening
            // quote to the next quote. With no closing quote it runs to the end of the header.
            if (header.startsWith("\"", end)) {
                end = header.indexOf('"', end + 1);
                if (end == -1) {
                    end = header.length();
                }
                value = header.substring(eq + 2, end);
                // The next ';' is searched from the closing quote on, so a ';' inside quotes stays
                // in the value. If none is found, end is -1 and the loop stops.
                end = header.indexOf(';', end);
            } else {
                // In "multipart/form-data; boundary=----AriBoundary7MA4YWxk" there is no later
                // ';', so the value is the rest of the string, trimmed.
                end = header.indexOf(';', end);
                value = header.substring(eq + 1,
                    (end == -1) ? header.length() : end).trim();
            }
            // Compares the whole parameter name without regard to case, so a lookup of "name" does
            // not match "filename".
            if (paramName.equalsIgnoreCase(key)) {
                return value;
            }
            start = end;
        }

        return null;
    }
}
