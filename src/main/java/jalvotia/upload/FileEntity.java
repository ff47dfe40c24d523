/*
 * Describes one uploaded file part: the form name, the client file name and path, the content
 * type, the MultipartStream its body is read from, the save directory and an optional rename
 * policy. The original name and path start equal to the current ones. After a rename, setFileName
 * and getFilePath copy the policy's recorded originals into them. Extra per-part attributes live
 * in a map supplied through setAttributeMap, which must be set before the ext getters, getFileSize
 * or getSubFolder are called; a second map holds arbitrary objects.
 */
package jalvotia.upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileEntity implements Entity {
    private String name;
    private String fileName;
    private String originalFileName;
    private String originalFilePath;
    private String filePath;
    private String contentType;
    private MultipartStream fileInput;
    private FileRenamePolicy policy;
    private File saveDirectory;
    private Map m_ext;
    private Map m_obj = new HashMap();
    private boolean uploaded;

    FileEntity(MultipartStream fileInput, String name, String contentType,
        String fileName, String filePath, File saveDir) {

        this(fileInput, name, contentType, fileName, filePath, saveDir, null);
    }

    FileEntity(MultipartStream fileInput, String name, String contentType,
        String fileName, String filePath, File saveDir, 
        FileRenamePolicy policy) {

        this.name = name;
        this.fileName = fileName;
        originalFileName = fileName;
        this.filePath = filePath;
        originalFilePath = filePath;
        this.contentType = contentType;
        this.fileInput = fileInput;
        saveDirectory = saveDir;
        this.policy = policy;
        uploaded = false;
    }

    public void setRenamePolicy(FileRenamePolicy policy) {
        this.policy = policy;
    }
    
    public FileRenamePolicy getFileRenamePolicy(){
        return policy;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        if (policy != null) {
            // The policy records the pre-rename name during rename, so calling this after rename
            // keeps the client's name in originalFileName.
            originalFileName = policy.getOriginalFileName();
        }

        this.fileName = fileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    /**
     *  FileRenamePolicy 적용 전 원본 파일명 반환
     */
    public String getOriginalFileName() {
        return originalFileName;
    }
    
    public void setOriginalFilePath(String originalFilePath) {
        this.originalFilePath = originalFilePath;
    }

    public String getOriginalFilePath() {
        return originalFilePath;
    }

    public String getFilePath() {
        if (policy != null) {
            // Besides returning the path, this overwrites originalFilePath with the policy's last
            // recorded path.
            originalFilePath = policy.getOriginalFilePath();
        }

        return filePath;
    }

    public String getContentType() {
        return contentType;
    }

    public InputStream getInputStream() {
        // Each call wraps the same multipart stream, so bytes read through one wrapper are gone
        // for the next.
        return new FileEntityInputStream(fileInput);
    }

    public MultipartStream getMultipartStream() {
        return fileInput;
    }

    public OutputStream getOutputStream() throws IOException {
        // Opens or truncates the file named fileName in the save directory, without applying the
        // rename policy.
        File f = new File(saveDirectory, fileName);

        return new FileOutputStream(f);
    }

    public void setSaveDirectory(File dir) {
        this.saveDirectory = dir;
    }

    public File getSaveDirectory() {
        return saveDirectory;
    }

    public File getFile() {
        if ((saveDirectory != null) && (fileName != null)) {
            return new File(saveDirectory.getPath(), fileName);
        }

        return null;
    }

    void setAttributeMap(Map ext) {
        m_ext = ext;
    }

    public void setObject(String key, Object obj) {
        m_obj.put(key, obj);
    }

    public Object getObject(String key) {
        return m_obj.get(key);
    }

    public void setValueExt(String key, String value) {
        // Keys are lowercased on both store and lookup, so "Ari-Subfolder" and "ari-subfolder"
        // reach the same entry.
        m_ext.put(key.toLowerCase(), value);
    }

    public String getValueExt(String key) {
        return (String) m_ext.get(key.toLowerCase());
    }

    public long getFileSize() throws NullPointerException {
        long size = 0;
        // A value of "1024" gives 1024; a missing or non-numeric value falls back to the saved
        // file's length, or 0 when there is no file.
        String valueExt = (String) m_ext.get("ari-content-length");

        if (valueExt != null) {
            try {
                size = Long.parseLong(valueExt);
            } catch (NullPointerException e) {
            } catch (NumberFormatException e) {
                valueExt = null;
            }
        }
        if (valueExt == null) {
            File f = getFile();

            if (f != null) {
                size = f.length();
            }
        }

        return size;
    }

    public String getSubFolder() {
        // An absent ari-subfolder attribute gives an empty string rather than null.
        String subfolder = (String) m_ext.get("ari-subfolder");

        if (subfolder == null) {
            subfolder = "";
        }

        return subfolder;
    }

    public boolean isFile() {
        return true;
    }

    public boolean isField() {
        return false;
    }
    
    public boolean isCompleted() {
        // False until setUploaded(true) is called, which nothing in this class does.
        return uploaded;
    }

    public void setUploaded(boolean uploadComplete) {
        this.uploaded = uploadComplete;
    }
}
