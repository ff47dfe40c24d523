/*
 * Exception that can carry a map of FileEntity objects keyed by form name, with a lookup for their
 * saved files.
 */
package jalvotia.upload;

import java.io.File;
import java.util.HashMap;

public class FileUploadException extends Exception {
    private HashMap uploaded_files;
    
    public FileUploadException(){
        super();
    }

    public FileUploadException(String s) {
        super(s);
    }

    public HashMap getUploadedFiles(){
        return uploaded_files;
    }
    
    public void setUploadedFiles(HashMap files){
        uploaded_files = files;
    }

    public File getFile(String name){
        File f = null;
    
        try{
            // A missing map, a missing key or a value that is not a FileEntity all return null
            // instead of throwing.
            f = ((FileEntity)uploaded_files.get(name)).getFile();
        }catch(Exception e){
            return null;
        }
        
        return f;
    }
    
    
    
}
