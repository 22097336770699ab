/*
 * Stand-in for the Drive v2 client (not the real service): a local Drive kept in the folder that
 * the setting drive.dir names (default: drive-appdata in the temp folder), so two runs on one
 * folder act as two devices on one account. Each file is <id>.properties (title, description,
 * mimeType, parents, etag) beside <id>.data. The setting drive.limit is the quota in bytes (none
 * when unset); usage is the bytes stored. Errors: unknown id 404, If-Match mismatch 412, over
 * quota 403, a query it cannot read 400.
 */
package com.google.api.services.drive;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Drive {

    public static class Builder {
        private final HttpRequestFactory requestFactory;
        private String applicationName;

        /**
         * The JSON factory is ignored, while the library's client uses it to read responses.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
            this.requestFactory = transport.createRequestFactory(initializer);
        }

        /**
         * Kept but never passed to Drive, whereas the library sends it in the User-Agent header.
         */
        public Builder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Drive build() {
            return new Drive(requestFactory);
        }
    }

    /** The files collection. */
    public class Files {
        public DriveRequest<File> get(String id) {
            return new DriveRequest<>(Drive.this, id, request -> toResource(id, load(id)));
        }

        public DriveRequest<FileList> list() {
            return new DriveRequest<>(Drive.this, null, request -> Drive.this.list(request.query));
        }

        public DriveRequest<File> insert(File body) {
            return insert(body, null);
        }

        public DriveRequest<File> insert(File body, ByteArrayContent media) {
            return new DriveRequest<>(Drive.this, null, request -> {
                String id = "f" + UUID.randomUUID().toString().replace("-", "");
                Properties entry = new Properties();
                entry.setProperty("title", body.title != null ? body.title : "");
                entry.setProperty("description", body.description != null ? body.description : "");
                entry.setProperty("mimeType", body.mimeType != null ? body.mimeType : "application/octet-stream");
                List<String> parents = new ArrayList<>();
                if (body.parents != null) {
                    for (ParentReference parent : body.parents) {
                        parents.add(parent.id);
                    }
                }
                entry.setProperty("parents", String.join(",", parents));
                return store(id, entry, media != null ? content(media) : new byte[0]);
            });
        }

        /**
         * Only title, description and content change here; a mime type or parents in the body are
         * ignored, though Drive applies them.
         */
        public DriveRequest<File> update(String id, File body, ByteArrayContent media) {
            return new DriveRequest<>(Drive.this, id, request -> {
                Properties entry = load(id);
                String ifMatch = request.getRequestHeaders().getIfMatch();
                if (ifMatch != null && !ifMatch.equals(entry.getProperty("etag"))) {
                    throw DriveRequest.error(412, "Precondition Failed");
                }
                if (body.title != null) {
                    entry.setProperty("title", body.title);
                }
                if (body.description != null) {
                    entry.setProperty("description", body.description);
                }
                return store(id, entry, media != null ? content(media) : readContent(id));
            });
        }

        public DriveRequest<Void> delete(String id) {
            return new DriveRequest<>(Drive.this, id, request -> {
                load(id);
                new java.io.File(root, id + ".properties").delete();
                new java.io.File(root, id + ".data").delete();
                return null;
            });
        }
    }

    /** The about collection. */
    public class About {
        public DriveRequest<com.google.api.services.drive.model.About> get() {
            return new DriveRequest<>(Drive.this, null, request -> new com.google.api.services.drive.model.About(Long.getLong("drive.limit"), usage()));
        }
    }

    private static final Pattern CLAUSE = Pattern.compile(
            "\\G\\s*(?:(\\w+)\\s*=\\s*'((?:\\\\.|[^'\\\\])*)'|'((?:\\\\.|[^'\\\\])*)'\\s+in\\s+parents)\\s*(and\\b|$)");

    final HttpRequestFactory requestFactory;
    private final java.io.File root;

    private Drive(HttpRequestFactory requestFactory) {
        this.requestFactory = requestFactory;
        this.root = new java.io.File(System.getProperty("drive.dir", new java.io.File(System.getProperty("java.io.tmpdir"), "drive-appdata").getPath()));
        root.mkdirs();
    }

    public Files files() {
        return new Files();
    }

    public About about() {
        return new About();
    }

    byte[] readContent(String id) throws IOException {
        load(id);
        return java.nio.file.Files.readAllBytes(new java.io.File(root, id + ".data").toPath());
    }

    private static byte[] content(ByteArrayContent media) throws IOException {
        return media.getInputStream().readAllBytes();
    }

    private Properties load(String id) throws IOException {
        java.io.File file = new java.io.File(root, id + ".properties");
        if (id == null || !file.isFile()) {
            throw DriveRequest.error(404, "File not found: " + id);
        }
        Properties entry = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            entry.load(in);
        }
        return entry;
    }

    private File store(String id, Properties entry, byte[] data) throws IOException {
        java.io.File dataFile = new java.io.File(root, id + ".data");
        Long limit = Long.getLong("drive.limit");
        if (limit != null && usage() - dataFile.length() + data.length > limit) {
            throw DriveRequest.error(403, "The user's Drive storage quota has been exceeded.");
        }
        entry.setProperty("etag", "e" + UUID.randomUUID());
        java.nio.file.Files.write(dataFile.toPath(), data);
        try (FileOutputStream out = new FileOutputStream(new java.io.File(root, id + ".properties"))) {
            entry.store(out, null);
        }
        return toResource(id, entry);
    }

    private long usage() {
        long total = 0;
        for (java.io.File file : root.listFiles((dir, name) -> name.endsWith(".data"))) {
            total += file.length();
        }
        return total;
    }

    private File toResource(String id, Properties entry) {
        File file = new File().setTitle(entry.getProperty("title")).setDescription(entry.getProperty("description")).setMimeType(entry.getProperty("mimeType"));
        file.id = id;
        file.etag = entry.getProperty("etag");
        file.fileSize = new java.io.File(root, id + ".data").length();
        // The scheme is made up, while the real service gives an https URL that an authorized GET
        // downloads.
        file.downloadUrl = "drive:///" + id;
        List<ParentReference> parents = new ArrayList<>();
        for (String parent : entry.getProperty("parents", "").split(",")) {
            if (!parent.isEmpty()) {
                parents.add(new ParentReference().setId(parent));
            }
        }
        return file.setParents(parents);
    }

    /** Lists the entries matching every clause of the query: field = 'value' or 'id' in parents. */
    private FileList list(String query) throws IOException {
        // Only equality and 'in parents' clauses joined by and are read; or, not, contains and the
        // other operators Drive accepts give 400 here.
        List<String[]> clauses = new ArrayList<>();
        Matcher matcher = CLAUSE.matcher(query != null ? query : "");
        int end = 0;
        while (end < matcher.regionEnd() && matcher.find() && matcher.start() == end) {
            clauses.add(matcher.group(1) != null
                    ? new String[] {matcher.group(1), unescape(matcher.group(2))}
                    : new String[] {"parents", unescape(matcher.group(3))});
            end = matcher.end();
        }
        if (end != (query != null ? query.length() : 0)) {
            throw DriveRequest.error(400, "Invalid query: " + query);
        }
        List<File> items = new ArrayList<>();
        String[] names = root.list((dir, name) -> name.endsWith(".properties"));
        Arrays.sort(names);
        for (String name : names) {
            String id = name.substring(0, name.length() - ".properties".length());
            Properties entry = load(id);
            boolean matches = true;
            for (String[] clause : clauses) {
                matches &= clause[0].equals("parents")
                        ? Arrays.asList(entry.getProperty("parents", "").split(",")).contains(clause[1])
                        : clause[1].equals(entry.getProperty(clause[0]));
            }
            if (matches) {
                items.add(toResource(id, entry));
            }
        }
        // Every match comes back in one list with no page token, while the real service pages long
        // results.
        return new FileList(items);
    }

    private static String unescape(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }
}
