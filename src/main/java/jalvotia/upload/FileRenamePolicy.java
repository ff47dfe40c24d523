/*
 * Maps a target file to the file actually written, and remembers the pre-rename name and path for
 * FileEntity to report.
 */
package jalvotia.upload;

import java.io.File;

public interface FileRenamePolicy {
    public File rename(File f);

    public void setOriginalFileName(String oldName);

    public String getOriginalFileName();

    public void setOriginalFilePath(String oldPath);

    public String getOriginalFilePath();
}
