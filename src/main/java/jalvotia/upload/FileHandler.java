/*
 * Callbacks that receive a file part with the request's field and file maps: onReady to store the
 * part, onError to clean up after a failure.
 */
package jalvotia.upload;

import java.io.IOException;
import java.util.HashMap;

public interface FileHandler {
    public void setRollbackOnError(boolean rollback);
    public boolean getRollbackOnError();


    public void onReady(HashMap fields, HashMap files, FileEntity
         fileEntity) throws IOException;
         
    public void onError(HashMap fields, HashMap files, FileEntity
         fileEntity) throws IOException;
}
