/*
 * Adapts the body of a MultipartStream part to InputStream by forwarding reads to readBodyData,
 * which returns 0 at the end of the part; that 0 becomes -1 and latches eof. close discards any
 * unread body so the multipart stream moves past this part.
 */
package jalvotia.upload;

import java.io.IOException;
import java.io.InputStream;

public class FileEntityInputStream extends InputStream {
    
    private MultipartStream stream;
    private byte[] buffer;
    private boolean eof = false;
    
    private FileEntityInputStream(){
    }

    public FileEntityInputStream(MultipartStream stream){
        this.stream = stream;
        buffer = new byte[1];
    }

    public int read() throws IOException {
        if (read(buffer, 0, 1) == -1) return -1;
        // Masking maps the signed byte to 0..255, so a 0xFF byte is not mistaken for -1.
        return buffer[0] & 0xff;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    
    public int read(byte b[], int srcOff, int numBytes) throws IOException {
        if(eof) return -1;
        
        int numRead = stream.readBodyData(b, srcOff, numBytes );
        
        if(numRead == 0){
           eof = true;
           numRead = -1;
        }
       
        return numRead;
    }
    
    public void close() throws IOException {
        if(!eof){
            stream.discardBodyData();
        }
    }
}
