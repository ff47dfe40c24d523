/*
 * Streams a file to the HTTP client as an octet-stream download, taking the request and response
 * either from a JSP page context or directly. The two shorter downloadFile overloads fill in the
 * file's own name and the default encoding, then delegate to the three-argument form. That form
 * sets Content-Disposition, honours a Range header that has a start offset, copies the file in 64
 * KB chunks and closes both streams. It returns true only when every byte from the start offset to
 * the end of the file was written.
 */
package jalvotia.download;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

public class AriDownloader{
	private final int BUF_SIZE = 65536;
	private HttpServletRequest m_request;
	private HttpServletResponse m_response;	
	/**
	 * Used by the shorter overloads; a null or empty encoding passed to the full overload skips
	 * the name conversion.
	 */
	private static String DEFAULT_ENCODING = "ISO-8859-1";
	
	public AriDownloader(PageContext pc){
		m_request = (HttpServletRequest) pc.getRequest();
		m_response = (HttpServletResponse) pc.getResponse();
	}

	public AriDownloader(HttpServletRequest request, HttpServletResponse response){
		m_request = request;
		m_response = response;
	}	

	/**
	 * 업로드된 파일명으로 사용자에게 전송.
	 * 파일명의 인코딩은 flie.encoding을 따름
	 */
	public boolean downloadFile(File iFile) throws IOException{
		return downloadFile(iFile, iFile.getName(), DEFAULT_ENCODING);
	}
	
	/**
	 * 사용자가 입력한 파일명으로 전송.
	 * 파일명의 인코딩은 flie.encoding을 따름
	 */
	public boolean downloadFile(File iFile, String iTransferredName) throws IOException{
		return downloadFile(iFile, iTransferredName, DEFAULT_ENCODING);
	}
	
	/**
	 * 지정한 Encoding으로 파일명으로 사용자에게 전송.
	 */
	public boolean downloadFile(File iFile, String iTransferredName, String iEncoding){
		
		ServletOutputStream output =null;		
		RandomAccessFile rf = null;
		boolean bDownloaded = false;
		
		String contentFileTransferedName = "";		
		long rangeStart = 0;
		int sumLength = 0,
			readLength = 0;
		if(iEncoding == null) iEncoding = "";
	
		if(iTransferredName.length()>0){
			contentFileTransferedName = iTransferredName;
		}
		// The name's bytes are taken in the platform default charset and reread as iEncoding; an
		// unknown encoding returns false before any header is set.
		if(iEncoding.length()>0){
			try {
				contentFileTransferedName = new String(iTransferredName.getBytes(), iEncoding);
			} catch (UnsupportedEncodingException e) {
				return bDownloaded;				
			}			
		}
			
		String Agent = m_request.getHeader("USER-AGENT");
		String rangeStr 	= m_request.getHeader("Range");
		long   rangeLength		= 0;
		
		m_response.setContentType("application/octet-stream");
		if (Agent != null) {
			if (Agent.indexOf("MSIE") >= 0) {
				// Searching from index 2 skips the leading M of an agent such as "Mozilla/4.0
				// (compatible; MSIE 5.5)" and lands on "MSIE". The characters at idx+5 to idx+7
				// are then "5.5", the only version sent without the attachment keyword.
				int idx = Agent.indexOf('M', 2);
				String browserVersionTemp = Agent.substring(idx + 5, idx + 8);
				
				if (browserVersionTemp.equalsIgnoreCase("5.5")){
					m_response.setHeader("Content-Disposition", "filename=\"" + contentFileTransferedName + "\"");
				} else {
					m_response.setHeader("Content-Disposition", "attachment;filename=\"" + contentFileTransferedName + "\"");
				}					
			} else {
				m_response.setHeader("Content-Disposition", "attachment;filename=\"" + contentFileTransferedName + "\"");
			}
		} else {
				m_response.setHeader("Content-Disposition", "attachment;filename=\"" + contentFileTransferedName + "\"");
		}
				
		if ( rangeStr != null ) {
			try {
				// Takes the text between '=' and '-', so "bytes=100-" gives start 100, while a
				// suffix range such as "bytes=-500" gives an empty string, which the catch turns
				// into a full transfer.
				rangeStart  = Long.parseLong(rangeStr.substring(rangeStr.indexOf('=') + 1 ,rangeStr.indexOf('-')));
			} catch (NumberFormatException e) {
				// 시작 위치가 없는 Range는 무시하고 처음부터 전송
				rangeStr = null;
			}
		}
		if ( rangeStr != null ) {
			// For a 1000-byte file and start 100 this sends 900 bytes with status 206 and
			// Content-Range "bytes 100-999/1000"; a start past the end gives length 0.
			rangeLength	= iFile.length() - rangeStart;
			
			if(rangeLength < 0) {
				rangeLength = 0;	
			}
            String contentRange = new StringBuffer().append("bytes ").append(Long.toString(rangeStart)).append("-").append(iFile.length()-1).append("/").append(
                    iFile.length()).toString();
            m_response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            m_response.setHeader("Content-Range", contentRange);
			m_response.setContentLength((int)rangeLength);
		} else {
			m_response.setContentLength((int)iFile.length());	
		}	
		
		try{
			byte b[] = new byte[BUF_SIZE];
			rf = new RandomAccessFile(iFile, "r");
			
			if ( rangeStr != null ) {
				rf.seek(rangeStart);	
			}
	
			output = m_response.getOutputStream();
	
			// Each chunk is flushed at once; any read or write exception skips the completion
			// check and leaves the result false.
			while ((readLength = rf.read(b, 0, BUF_SIZE)) != -1) {
				output.write(b, 0, readLength);
				output.flush();
				sumLength += readLength;
			}
			
			if (sumLength == iFile.length() - rangeStart)
				bDownloaded = true;
		}catch( Exception e ){
			// 전송 실패 시 false 반환
		}finally{
			try{ if (rf != null) rf.close(); }catch(Exception e){}
			try{ if (output != null) output.close(); }catch(Exception e){}
		}
		return bDownloaded;
	}
}
