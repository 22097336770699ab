/*
 * Stand-in for a Drive client request (not the real library): F fields, H spaces, G query or
 * download URL, s() headers (I sets If-Match), k() runs it, n(out) downloads the file's media.
 * Each run first lets the service's initializer set the headers; without a bearer token the
 * local Drive answers 401. The setting drive.latencyMs delays each run like a network would, and
 * an interrupted thread ends the run with an InterruptedIOException.
 */
package j3;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class b_2 {

    public interface Operation {
        Object run(b_2 request) throws IOException;
    }

    public static class Headers {
        public String authorization;
        public String ifMatch;

        public Headers C(String authorization) {
            this.authorization = authorization;
            return this;
        }

        public Headers I(String etag) {
            this.ifMatch = etag;
            return this;
        }
    }

    private final s3.a_2 drive;
    private final Operation operation;
    private final Headers headers = new Headers();
    public final String fileId;
    public String fields;
    public String spaces;
    public String query;

    public b_2(s3.a_2 drive, String fileId, Operation operation) {
        this.drive = drive;
        this.fileId = fileId;
        this.operation = operation;
    }

    public Headers f() {
        return headers;
    }

    public Headers s() {
        return headers;
    }

    public b_2 F(String fields) {
        this.fields = fields;
        return this;
    }

    public b_2 H(String spaces) {
        this.spaces = spaces;
        return this;
    }

    public b_2 G(String query) {
        this.query = query;
        return this;
    }

    public Object k() throws IOException {
        return run(operation);
    }

    public void n(OutputStream out) throws IOException {
        out.write((byte[]) run(request -> drive.readContent(fileId)));
    }

    private Object run(Operation op) throws IOException {
        drive.initializer.a(this);
        try {
            Thread.sleep(Long.getLong("drive.latencyMs", 0L));
        } catch (InterruptedException e) {
            throw new InterruptedIOException("Request interrupted");
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Request interrupted");
        }
        String auth = headers.authorization;
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
            throw new GoogleJsonResponseException(401, "Login Required");
        }
        synchronized (s3.a_2.class) {
            return op.run(this);
        }
    }
}
