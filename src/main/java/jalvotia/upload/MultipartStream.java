/*
 * Scans a multipart body for the CR LF "--" boundary delimiter through a single buffer, where
 * m_head to m_tail holds the unread bytes. Callers alternate: skipPreamble once, then for each
 * part readHeaders, then readBodyData or discardBodyData up to the next delimiter, then
 * readBoundary to step over it and learn whether another part follows. Input ending before the
 * final boundary raises IOException from fill.
 */
package jalvotia.upload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultipartStream {
    private InputStream m_input;
    private byte[] m_delimiter;
    private byte[] m_buffer;
    private int m_head;
    private int m_tail;

    public MultipartStream(InputStream input, byte[] boundary) {
        m_input = input;
        m_delimiter = new byte[boundary.length + 4];
        m_delimiter[0] = '\r';
        m_delimiter[1] = '\n';
        m_delimiter[2] = '-';
        m_delimiter[3] = '-';
        System.arraycopy(boundary, 0, m_delimiter, 4, boundary.length);
        // Holds 8192 bytes plus one full delimiter, so after compaction a read always has room
        // even while a delimiter prefix is held back.
        m_buffer = new byte[8192 + m_delimiter.length];

        // 첫 경계 앞에도 CR LF 가 있는 것으로 보고 읽음
        m_buffer[0] = '\r';
        m_buffer[1] = '\n';
        // With the seeded CR LF, a body that begins directly with "--boundary" matches the
        // delimiter at offset 0.
        m_tail = 2;
    }

    /**
     * 첫 경계까지 건너뜀. 파트가 있으면 true
     */
    public boolean skipPreamble() throws IOException {
        discardBodyData();
        return readBoundary();
    }

    /**
     * 본문 끝의 경계를 건너뜀. 다음 파트가 있으면 true, 마지막 경계(--)면 false
     */
    public boolean readBoundary() throws IOException {
        while (m_tail - m_head < m_delimiter.length + 2) {
            fill();
        }
        // Assumes the head sits on a delimiter, as readBodyData leaves it when it returns 0; the
        // delimiter bytes are skipped without being checked again.
        m_head += m_delimiter.length;
        byte b1 = m_buffer[m_head++];
        byte b2 = m_buffer[m_head++];

        if ((b1 == '-') && (b2 == '-')) {
            return false;
        } else if ((b1 == '\r') && (b2 == '\n')) {
            return true;
        }
        throw new IOException("Malformed multipart boundary");
    }

    /**
     * 파트의 헤더를 빈 줄까지 읽음
     */
    public String readHeaders(String encoding) throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        byte[] end = { '\r', '\n', '\r', '\n' };
        // Starts at 2 because readBoundary already consumed the CR LF ending the boundary line. A
        // part with no headers therefore ends at the very next CR LF.
        int matched = 2;

        while (matched < end.length) {
            if (m_head == m_tail) {
                fill();
            }
            byte b = m_buffer[m_head++];
            headers.write(b);
            if (b == end[matched]) {
                matched++;
            } else {
                // A CR that breaks a match may begin a new terminator, so matching restarts at 1
                // instead of 0.
                matched = (b == '\r') ? 1 : 0;
            }
        }

        if (encoding != null) {
            return headers.toString(encoding);
        }
        // With a null encoding the bytes are decoded with the platform default charset.
        return headers.toString();
    }

    /**
     * 다음 경계 전까지의 본문을 읽음. 본문이 끝나면 0
     */
    public int readBodyData(byte[] b, int off, int len) throws IOException {
        int n = 0;

        while (n < len) {
            // When fewer than a delimiter's length of bytes remain past the scanned ones, the
            // method returns what it has, keeping a possible delimiter prefix buffered, or calls
            // fill if nothing was scanned yet.
            if (m_tail - m_head - n < m_delimiter.length) {
                if (n > 0) {
                    break;
                }
                fill();
            } else if (isDelimiterAt(m_head + n)) {
                break;
            } else {
                n++;
            }
        }
        // n is 0 only when the head is on a delimiter, which callers take as the end of the body.
        System.arraycopy(m_buffer, m_head, b, off, n);
        m_head += n;

        return n;
    }

    public long readBodyData(OutputStream output) throws IOException {
        long size = 0;
        int bytesRead = 0;
        byte[] buffer = new byte[8192];

        while ((bytesRead = readBodyData(buffer, 0, buffer.length)) > 0) {
            // A null output counts the bytes without keeping them; discardBodyData relies on this.
            if (output != null) {
                output.write(buffer, 0, bytesRead);
            }
            size += bytesRead;
        }

        return size;
    }

    public long discardBodyData() throws IOException {
        return readBodyData(null);
    }

    private boolean isDelimiterAt(int pos) {
        for (int i = 0; i < m_delimiter.length; i++) {
            if (m_buffer[pos + i] != m_delimiter[i]) {
                return false;
            }
        }
        return true;
    }

    private void fill() throws IOException {
        // Moves the unread bytes to the front before reading into the freed space.
        System.arraycopy(m_buffer, m_head, m_buffer, 0, m_tail - m_head);
        m_tail -= m_head;
        m_head = 0;

        int n = m_input.read(m_buffer, m_tail, m_buffer.length - m_tail);
        if (n == -1) {
            throw new IOException("Multipart stream ended before its boundary");
        }
        m_tail += n;
    }
}
