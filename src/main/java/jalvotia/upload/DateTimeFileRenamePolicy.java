/*
 * Renames an uploaded file to the current time, formatted with a SimpleDateFormat pattern that
 * defaults to yyyyMMddHHmmss, optionally keeping the original extension. It reserves the chosen
 * name by creating an empty file on disk. rename stores the incoming file's name and path in the
 * instance, so getOriginalFileName and getOriginalFilePath report the last file renamed.
 */
package jalvotia.upload;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeFileRenamePolicy implements FileRenamePolicy {

    private String m_oldName;
    private String m_oldPath;
    private String m_format;
    private boolean m_hasExt;
    private static final String DEFAULT_FORMAT = "yyyyMMddHHmmss";


    public DateTimeFileRenamePolicy() {
        this(DEFAULT_FORMAT, true);
    }

    public DateTimeFileRenamePolicy(boolean hasExt) {
        this(DEFAULT_FORMAT, hasExt);
    }

    public DateTimeFileRenamePolicy(String format) {
        this(format, true);
    }

    public DateTimeFileRenamePolicy(String format, boolean hasExt) {
        m_format = format;
        m_hasExt = hasExt;
    }

    public File rename(File f) {
        if (f.isDirectory()) {
            setOriginalFileName("");
            setOriginalFilePath("");
            
            return null;
        } else{
            setOriginalFileName(f.getName());
            setOriginalFilePath(f.getAbsolutePath());
        }

        String firstName = getCurrentDateTime();
        String extName = "";
        String newFileName = "";
        File newFile = null;
        // The extension runs from the last dot, so "a.tar.gz" keeps ".gz" and a name without a dot
        // keeps none.
        int lastDot = m_oldName.lastIndexOf(".");

        if (lastDot != -1) {
            extName = m_oldName.substring(lastDot);
        }
        if (m_hasExt) {
            newFileName = new StringBuffer().append(firstName).append(extName).toString();
        } else {
            newFileName = firstName;
        }
        newFile = new File(f.getParent(), newFileName);

        int maxCount = 9999;
        int counter = 0;

        // 이미 존재하면 날짜 뒤에 번호를 붙여 다시 시도
        while (!createNewFile(newFile)) {
            if (counter >= maxCount || !newFile.exists()) {
                break;
            }
            newFileName = firstName + counter;
            if (m_hasExt) {
                newFileName = new StringBuffer().append(newFileName).append(
                                      extName).toString();
            }
            newFile = new File(newFile.getParent(), newFileName);
            counter++;
        }

        return newFile;
    }

    private boolean createNewFile(File f) {
        try {
            return f.createNewFile();
        } catch (IOException ioe) {
            return false;
        }
    }

    private String getCurrentDateTime() {
        try {
            Date date = new Date();
            // An invalid pattern throws here and yields an empty base name, leaving only the
            // extension.
            SimpleDateFormat formatter = new SimpleDateFormat(m_format);

            return formatter.format(date);
        } catch (Exception ex) {}

        return "";
    }

    public void setOriginalFileName(String oldName) {
        m_oldName = oldName;
    }

    public String getOriginalFileName() {
        return m_oldName;
    }

    public void setOriginalFilePath(String oldPath) {
        m_oldPath = oldPath;
    }

    public String getOriginalFilePath() {
        return m_oldPath;
    }
}
