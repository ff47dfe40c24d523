/*
 * Writes each ready file part of a multipart upload to disk, and deletes written files when an
 * error is reported. onReady stores the field and file maps and the current FileEntity. writeTo
 * then resolves the target path, applies the entity's rename policy and copies the part body from
 * its MultipartStream into a buffered file stream. onError deletes either every file in the files
 * map or only the current one, depending on the rollback flag. The parameter helpers read the
 * stored fields map, so they work only after onReady or onError has set it.
 */
package jalvotia.upload;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class DefaultFileHandler implements FileHandler {
    protected FileEntity fileEntity = null;
    protected HashMap fields  = null;
    protected HashMap files = null;
    /**
     * When true, one failed part removes every file of the request, not only the failing one.
     */
    private boolean m_bRollbackOnError = false;

    public DefaultFileHandler() {
    }

    public DefaultFileHandler(boolean rollbackOnError) {
        setRollbackOnError(rollbackOnError);
    }

    public void setRollbackOnError(boolean rollback) {
        m_bRollbackOnError = rollback;
    }

    public boolean getRollbackOnError() {
        return m_bRollbackOnError;
    }

    public void onReady(HashMap fields, HashMap files, FileEntity fileEntity)
        throws IOException {
       
        this.fields = fields;
        this.files = files;
        this.fileEntity = fileEntity;
        
        writeTo(fileEntity.getSaveDirectory());
    }

    public void onError(HashMap fields, HashMap files, FileEntity fileEntity)
        throws IOException {
        this.fields = fields;
        this.files = files;

        if (files.isEmpty()) return;
        
        if ( getRollbackOnError()) {
            File f = null;
            Iterator iter = files.keySet().iterator();

            while (iter.hasNext()) {
                f = ((FileEntity) files.get(iter.next())).getFile();

                if ((f != null) && f.exists()) 
                    f.delete();
            }
            files.clear();
        } else {
            File f = fileEntity.getFile();

            // Only the current part's file is deleted, and its entry, keyed by the part's name, is
            // dropped from the map.
            if ((f != null) && f.exists()) 
                f.delete();
            files.remove(fileEntity.getName());
        }
    }

    protected long writeTo(File f) throws IOException {
        long size = 0;
        OutputStream output = null;

        try {
            if (fileEntity.getFileName() != null) {
                File nf = null;

                // A directory target gets the client's file name inside it, and any other path is
                // used as the file itself; a null file name writes nothing and returns 0.
                if (f.isDirectory()) {
                    nf = new File(f, fileEntity.getFileName());
                } else {
                    nf = f;
                }

                if (fileEntity.getFileRenamePolicy() != null) {
                    // The policy may already create the renamed file empty on disk; setFileName
                    // also copies the policy's recorded original name into the entity.
                    nf = fileEntity.getFileRenamePolicy().rename(nf);
                    fileEntity.setFileName(nf.getName());
                }

                output = new BufferedOutputStream(new FileOutputStream(nf));
                size = write(output);
            }
        } finally {
            if (output != null) {
                output.close();
            }
        }

        return size;
    }
    
    protected long writeSkip() throws IOException {
        return fileEntity.getMultipartStream().discardBodyData();
    }

    protected long writeTo(OutputStream output) throws IOException {
        long size = 0;

        if (fileEntity.getFileName() != null) {
            size = write(output);
        }

        return size;
    }

    /**
     * Alternative to write that copies through a FileEntityInputStream in 8 KB reads until it
     * reports the end of the part, returning the byte count.
     */
    protected long write_using_inputstream(OutputStream output)
        throws IOException {
        long size = 0;
        int bytesRead = 0;
        byte[] buffer = new byte[8192];

        InputStream input = fileEntity.getInputStream();

        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
            size += bytesRead;
        }

        return size;
    }

    protected long write(OutputStream output) throws IOException {
        return fileEntity.getMultipartStream().readBodyData(output);
    }

    protected Iterator getParameterNames() {
        return fields.keySet().iterator();
    }

    protected String getParameter(String name) {
        Vector values = null;

        try {
            values = (Vector) fields.get(name);

            if ((values == null) || (values.size() == 0)) {
                return null;
            } else {
                // A field sent several times keeps each value in order, and this returns the last
                // one; a missing name, an empty list or a decoding failure gives null.
                return ((FieldEntity) values.elementAt(values.size() - 1)).getStringValue();
            }
        } catch (Exception e) {
            return null;
        }
    }

    protected String[] getParameterValues(String name) {
        Vector values = null;

        try {
            values = (Vector) fields.get(name);

            if ((values == null) || (values.size() == 0)) {
                return null;
            } else {
                String[] StringValues = new String[values.size()];

                for (int i = 0; i < StringValues.length; i++) {
                    StringValues[i] = ((FieldEntity) values.elementAt(i))
                        .getStringValue();
                }

                return StringValues;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
