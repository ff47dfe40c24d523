/*
 * Drives AriUploader with hand-built multipart bodies through Spring's MockHttpServletRequest,
 * writing into JUnit temporary folders. Each builder ends its part with CR LF, which together with
 * the next "--" boundary forms the delimiter MultipartStream looks for. The tests cover fields and
 * files together, renaming, cleanup and rollback after a cut-off body, a custom handler, kept part
 * headers, and a stream that yields one byte per read.
 */
package jalvotia.upload;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.DelegatingServletInputStream;
import org.springframework.mock.web.MockHttpServletRequest;

public class AriUploaderTest {
    private static final String BOUNDARY = "----AriBoundary7MA4YWxk";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * headers holds extra header lines, each ending in CR LF, placed after Content-Type and before
     * the blank line.
     */
    private static String file(String name, String fileName, String headers, String content) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
            + "\"; filename=\"" + fileName + "\"\r\nContent-Type: text/plain\r\n" + headers
            + "\r\n" + content + "\r\n";
    }

    /**
     * Field parts carry only Content-Disposition with no filename parameter, so the uploader reads
     * them as text fields.
     */
    private static String field(String name, String value) {
        return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
            + "\"\r\n\r\n" + value + "\r\n";
    }

    private static String end() {
        // The trailing "--" makes readBoundary return false, which ends the part loop.
        return "--" + BOUNDARY + "--\r\n";
    }

    private static MockHttpServletRequest post(String body) throws IOException {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType("multipart/form-data; boundary=" + BOUNDARY);
        // Encodes the body as UTF-8 to match the "UTF-8" encoding passed to the uploader.
        request.setContent(body.getBytes("UTF-8"));
        return request;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void uploadsFilesAndFields() throws Exception {
        File dir = tmp.getRoot();
        // The preamble text before the first boundary is skipped, and "title" appears twice.
        AriUploader up = new AriUploader(post("preamble\r\n"
            + file("doc", "a.txt", "", "hello\r\nworld")
            + field("title", "first") + field("title", "second") + field("name", "한글")
            + file("report", "C:\\docs\\보고서.txt", "", "그림")
            + end()), dir.getPath(), "UTF-8");

        // A single lookup is expected to return the last value, the array lookup both values in
        // order, and an unknown name null.
        assertEquals("second", up.getParameter("title"));
        assertArrayEquals(new String[] {"first", "second"}, up.getParameterValues("title"));
        assertEquals("한글", up.getParameter("name"));
        assertNull(up.getParameter("none"));

        HashMap names = new HashMap();
        for (Iterator i = up.getParameterNames(); i.hasNext();) names.put(i.next(), "");
        for (Iterator i = up.getFileNames(); i.hasNext();) names.put(i.next(), "");
        // title, name, doc and report give four distinct names across fields and files.
        assertEquals(4, names.size());

        FileEntity doc = up.getFileEntity("doc");
        assertEquals("a.txt", doc.getOriginalFileName());
        assertEquals("text/plain", doc.getContentType());
        assertEquals(new File(dir, "a.txt"), doc.getFile());
        assertEquals("hello\r\nworld", read(doc.getFile()));
        // "hello\r\nworld" is 5 + 2 + 5 = 12 bytes. The inner CR LF stays in the body because no
        // boundary follows it.
        assertEquals(12, doc.getFileSize());
        assertTrue(doc.isCompleted());

        FileEntity report = up.getFileEntity("report");
        // The Windows path is cut after the last backslash, while getFilePath keeps the full
        // string.
        assertEquals("보고서.txt", report.getFileName());
        assertEquals("C:\\docs\\보고서.txt", report.getFilePath());
        assertEquals("그림", read(report.getFile()));
    }

    @Test
    public void renamesByDateAndTime() throws Exception {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File dir = tmp.newFolder("renamed");
        AriUploader up = new AriUploader(post(file("f1", "a.txt", "", "one")
            + file("f2", "b.txt", "", "two") + end()), dir.getPath(), "UTF-8",
            new DateTimeFileRenamePolicy("yyyyMMdd"), null);

        assertEquals(today + ".txt", up.getFileEntity("f1").getFileName());
        assertEquals("a.txt", up.getFileEntity("f1").getOriginalFileName());
        // The second file collides with the same date name and gets "0" before the extension.
        assertEquals(today + "0.txt", up.getFileEntity("f2").getFileName());
        assertEquals("b.txt", up.getFileEntity("f2").getOriginalFileName());
        assertEquals("two", read(new File(dir, today + "0.txt")));

        File noExt = tmp.newFolder("noext");
        up = new AriUploader(post(file("f1", "a.txt", "", "one") + end()), noExt.getPath(),
            "UTF-8", new DateTimeFileRenamePolicy("yyyyMMdd", false), null);
        assertEquals("one", read(new File(noExt, today)));
    }

    @Test
    public void failedUploadRemovesUnfinishedFiles() throws Exception {
        String half = file("f2", "b.txt", "", "half");
        String cut = file("f1", "a.txt", "", "whole") + field("memo", "x")
            + half.substring(0, half.length() - 4);

        File dir = tmp.newFolder("keep");
        try {
            new AriUploader(post(cut), dir.getPath(), "UTF-8");
            fail();
        } catch (FileUploadException e) {
            // f1 was finished before the failure, so it stays on disk and in the exception; the
            // half-written f2 is removed and absent.
            assertEquals(new File(dir, "a.txt"), e.getFile("f1"));
            assertNull(e.getUploadedFiles().get("f2"));
            assertEquals(Arrays.asList("a.txt"), Arrays.asList(dir.list()));
        }

        // 롤백: 필드에서 끊겨도, 빈 파일 필드가 있어도 모든 파일 삭제
        dir = tmp.newFolder("rollback");
        try {
            // The body starts with an empty-filename part and ends just before the memo value,
            // inside a field rather than a file. The rollback handler is still expected to remove
            // everything.
            new AriUploader(post(file("none", "", "", "") + cut.substring(0, cut.indexOf("x\r\n"))),
                dir.getPath(), "UTF-8", null, new DefaultFileHandler(true));
            fail();
        } catch (FileUploadException e) {
            assertTrue(e.getUploadedFiles().isEmpty());
            assertEquals(0, dir.list().length);
        }

        MockHttpServletRequest form = new MockHttpServletRequest("POST", "/upload");
        // A non-multipart content type fails in the constructor before any body is read.
        form.setContentType("application/x-www-form-urlencoded");
        try {
            new AriUploader(form, dir.getPath(), "UTF-8");
            fail();
        } catch (FileUploadException e) {
            assertNotNull(e.getMessage());
        }
    }

    @Test
    public void ownHandlerReadsBodyFromStream() throws Exception {
        final ByteArrayOutputStream copy = new ByteArrayOutputStream();
        final String[] owner = new String[1];
        DefaultFileHandler handler = new DefaultFileHandler() {
            // This override replaces saving: the handler points itself at the shared maps and
            // entity, reads "owner", which comes before the file part, and copies the body from
            // the stream.
            public void onReady(HashMap fields, HashMap files, FileEntity fileEntity)
                throws IOException {
                this.fields = fields;
                this.fileEntity = fileEntity;
                owner[0] = getParameter("owner");
                write_using_inputstream(copy);
            }
        };
        File dir = tmp.getRoot();
        // The body ends in "\r\n-", a delimiter prefix that must come back as data. The later
        // "after" field checks that parsing resumes after the handler returns.
        new AriUploader(post(field("owner", "kim") + file("f", "a.txt", "", "body\r\n-")
            + field("after", "y") + end()), dir.getPath(), "UTF-8", null, handler);

        assertEquals("kim", owner[0]);
        assertEquals("body\r\n-", copy.toString("UTF-8"));
        // Nothing is saved because the override never writes a file.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void partHeadersAreKept() throws Exception {
        AriUploader up = new AriUploader(post(file("f", "a.txt",
            "Ari-Content-Length: 12345\r\nAri-Subfolder: 2026/12\r\n", "abc") + end()),
            tmp.getRoot().getPath(), "UTF-8");
        FileEntity f = up.getFileEntity("f");

        assertEquals(12345, f.getFileSize());
        assertEquals("2026/12", f.getSubFolder());
        // Lookup by "Content-Type" is expected to work even though readHeaders stores header names
        // in lower case.
        assertEquals("text/plain", f.getValueExt("Content-Type"));
    }

    @Test
    public void streamFindsOnlyWholeDelimiters() throws Exception {
        // The content holds "\r\n--" followed by boundary prefixes of 10 and of length-1
        // characters, so only the full delimiter may end the body.
        String tricky = "a\r\n--" + BOUNDARY.substring(0, 10) + "\r\n--"
            + BOUNDARY.substring(0, BOUNDARY.length() - 1) + "\r\n-";
        final byte[] body = (file("f", "t.bin", "", tricky) + file("empty", "", "", "")
            + field("last", "z") + end()).getBytes("UTF-8");
        // 한 번에 한 바이트씩 주는 스트림
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload") {
            public ServletInputStream getInputStream() {
                return new DelegatingServletInputStream(new ByteArrayInputStream(body)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // One byte per read makes fill run at nearly every step, exercising buffer
                        // compaction and the held-back delimiter prefix.
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        };
        // The quoted boundary checks that getHeaderParam strips the quotes.
        request.setContentType("multipart/form-data; boundary=\"" + BOUNDARY + "\"");
        File dir = tmp.getRoot();
        AriUploader up = new AriUploader(request, dir.getPath(), "UTF-8");

        assertEquals(tricky, read(new File(dir, "t.bin")));
        // An empty filename gives a null file name.
        assertNull(up.getFileEntity("empty").getFileName());
        assertEquals("z", up.getParameter("last"));
        // Only t.bin lands in the folder; the empty-filename part leaves no file.
        assertEquals(Arrays.asList("t.bin"), Arrays.asList(dir.list()));
    }
}
