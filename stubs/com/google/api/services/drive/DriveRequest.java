/*
 * Stand-in for a Drive client request (not the real library). Each run first builds an HTTP
 * request through the service's request factory, so that the service's initializer sets the
 * authorization header; without a bearer token the local Drive answers 401. The setting
 * drive.latencyMs delays each run like a network would, and an interrupted thread ends the run
 * with an InterruptedIOException. G(url) is the download request's URL setter, whose library name
 * the code does not show; the local Drive needs no URL.
 */
package com.google.api.services.drive;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class DriveRequest<T> {

    public interface Operation<T> {
        T run(DriveRequest<T> request) throws IOException;
    }

    private final Drive drive;
    private final Operation<T> operation;
    private final HttpHeaders requestHeaders = new HttpHeaders();
    public final String fileId;
    public String fields;
    public String spaces;
    public String query;

    public DriveRequest(Drive drive, String fileId, Operation<T> operation) {
        this.drive = drive;
        this.fileId = fileId;
        this.operation = operation;
    }

    static GoogleJsonResponseException error(int statusCode, String message) {
        return new GoogleJsonResponseException(
                new HttpResponseException.Builder(statusCode, message, new HttpHeaders()).setMessage(statusCode + " " + message), null);
    }

    public HttpHeaders getRequestHeaders() {
        return requestHeaders;
    }

    public DriveRequest<T> setFields(String fields) {
        this.fields = fields;
        return this;
    }

    public DriveRequest<T> setSpaces(String spaces) {
        this.spaces = spaces;
        return this;
    }

    public DriveRequest<T> setQ(String query) {
        this.query = query;
        return this;
    }

    public DriveRequest<T> G(String url) {
        return this;
    }

    public T execute() throws IOException {
        return run(operation);
    }

    public void executeMediaAndDownloadTo(OutputStream out) throws IOException {
        out.write(run(request -> drive.readContent(fileId)));
    }

    private <R> R run(Operation<R> op) throws IOException {
        String auth = drive.requestFactory.buildGetRequest(new GenericUrl("https://www.googleapis.com/drive/v2/files"))
                .getHeaders().getAuthorization();
        try {
            Thread.sleep(Long.getLong("drive.latencyMs", 0L));
        } catch (InterruptedException e) {
            throw new InterruptedIOException("Request interrupted");
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Request interrupted");
        }
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
            throw error(401, "Login Required");
        }
        synchronized (Drive.class) {
            return op.run((DriveRequest<R>) this);
        }
    }
}
