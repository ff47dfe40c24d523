/*
 * Checks AriDownloader against Spring mock servlet objects: a whole download, a ranged resume and
 * a missing file. Each test writes a 100-byte file whose byte i equals i, so a shifted or wrong
 * slice shows up as a mismatch.
 */
package jalvotia.download;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;

public class AriDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File hundredBytes() throws Exception {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File f = tmp.newFile("data.bin");
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void sendsWholeFile() throws Exception {
        File f = hundredBytes();
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockPageContext page = new MockPageContext(new MockServletContext(), request, response);

        // With a PageContext and an explicit name, the test expects status 200, a binary content
        // type, an attachment disposition quoting the given name, and the exact length and bytes.
        assertTrue(new AriDownloader(page).downloadFile(f, "report.bin"));
        assertEquals(200, response.getStatus());
        assertEquals("application/octet-stream", response.getContentType());
        assertEquals("attachment;filename=\"report.bin\"", response.getHeader("Content-Disposition"));
        assertEquals(100, response.getContentLength());
        assertArrayEquals(Files.readAllBytes(f.toPath()), response.getContentAsByteArray());

        // For this old MSIE user agent the expected disposition omits "attachment;" and, with no
        // name passed, uses the file's own name. A fresh response keeps the first call's headers
        // out.
        request.addHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0)");
        response = new MockHttpServletResponse();
        assertTrue(new AriDownloader(request, response).downloadFile(f));
        assertEquals("filename=\"data.bin\"", response.getHeader("Content-Disposition"));
    }

    @Test
    public void resumesFromRange() throws Exception {
        File f = hundredBytes();
        MockHttpServletRequest request = new MockHttpServletRequest();
        MockHttpServletResponse response = new MockHttpServletResponse();
        // An open-ended range from offset 40 of 100 bytes should give 206, range 40-99 and 100 -
        // 40 = 60 bytes.
        request.addHeader("Range", "bytes=40-");

        assertTrue(new AriDownloader(request, response).downloadFile(f));
        assertEquals(206, response.getStatus());
        assertEquals("bytes 40-99/100", response.getHeader("Content-Range"));
        assertEquals(60, response.getContentLength());
        assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(f.toPath()), 40, 100),
            response.getContentAsByteArray());
    }

    @Test
    public void missingFileIsNotSent() throws Exception {
        // A file that does not exist makes downloadFile return false rather than throw.
        assertFalse(new AriDownloader(new MockHttpServletRequest(), new MockHttpServletResponse())
            .downloadFile(new File(tmp.getRoot(), "none.bin")));
    }
}
