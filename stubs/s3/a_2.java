/*
 * Stand-in for the Drive v2 client (not the real service): a local Drive kept in the folder that
 * the setting drive.dir names (default: drive-appdata in the temp folder), so two runs on one
 * folder act as two devices on one account. Each file is <id>.properties (title, description,
 * mimeType, parents, etag) beside <id>.data. The setting drive.limit is the quota in bytes (none
 * when unset); usage is the bytes stored. Errors: unknown id 404, If-Match mismatch 412, over
 * quota 403, a query it cannot read 400.
 */
package s3;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import t3.d_2;

public class a_2 {

    public static class b_2 {
        private final l3.l_2 initializer;
        private String applicationName;

        public b_2(m3.e_2 transport, p3.a_2 jsonFactory, l3.l_2 initializer) {
            this.initializer = initializer;
        }

        public b_2 i(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public a_2 h() {
            return new a_2(initializer);
        }
    }

    /** The files collection. */
    public class FilesCollection {
        public j3.b_2 b(String id) {
            return new j3.b_2(a_2.this, id, request -> toResource(id, load(id)));
        }

        public j3.b_2 e() {
            return new j3.b_2(a_2.this, null, request -> list(request.query));
        }

        public j3.b_2 c(t3.b_2 body) {
            return d(body, null);
        }

        public j3.b_2 d(t3.b_2 body, l3.c_2 media) {
            return new j3.b_2(a_2.this, null, request -> {
                String id = "f" + UUID.randomUUID().toString().replace("-", "");
                Properties entry = new Properties();
                entry.setProperty("title", body.title != null ? body.title : "");
                entry.setProperty("description", body.description != null ? body.description : "");
                entry.setProperty("mimeType", body.mimeType != null ? body.mimeType : "application/octet-stream");
                List<String> parents = new ArrayList<>();
                if (body.parents != null) {
                    for (d_2 parent : body.parents) {
                        parents.add(parent.id);
                    }
                }
                entry.setProperty("parents", String.join(",", parents));
                return store(id, entry, media != null ? media.data : new byte[0]);
            });
        }

        public j3.b_2 f(String id, t3.b_2 body, l3.c_2 media) {
            return new j3.b_2(a_2.this, id, request -> {
                Properties entry = load(id);
                String ifMatch = request.s().ifMatch;
                if (ifMatch != null && !ifMatch.equals(entry.getProperty("etag"))) {
                    throw new GoogleJsonResponseException(412, "Precondition Failed");
                }
                if (body.title != null) {
                    entry.setProperty("title", body.title);
                }
                if (body.description != null) {
                    entry.setProperty("description", body.description);
                }
                return store(id, entry, media != null ? media.data : readContent(id));
            });
        }

        public j3.b_2 a(String id) {
            return new j3.b_2(a_2.this, id, request -> {
                load(id);
                new File(root, id + ".properties").delete();
                new File(root, id + ".data").delete();
                return null;
            });
        }
    }

    /** The about collection. */
    public class AboutCollection {
        public j3.b_2 a() {
            return new j3.b_2(a_2.this, null, request -> new t3.a_2(Long.getLong("drive.limit"), usage()));
        }
    }

    private static final Pattern CLAUSE = Pattern.compile(
            "\\G\\s*(?:(\\w+)\\s*=\\s*'((?:\\\\.|[^'\\\\])*)'|'((?:\\\\.|[^'\\\\])*)'\\s+in\\s+parents)\\s*(and\\b|$)");

    public final l3.l_2 initializer;
    private final File root;

    private a_2(l3.l_2 initializer) {
        this.initializer = initializer;
        this.root = new File(System.getProperty("drive.dir", new File(System.getProperty("java.io.tmpdir"), "drive-appdata").getPath()));
        root.mkdirs();
    }

    public FilesCollection n() {
        return new FilesCollection();
    }

    public AboutCollection m() {
        return new AboutCollection();
    }

    public byte[] readContent(String id) throws IOException {
        load(id);
        return Files.readAllBytes(new File(root, id + ".data").toPath());
    }

    private Properties load(String id) throws IOException {
        File file = new File(root, id + ".properties");
        if (id == null || !file.isFile()) {
            throw new GoogleJsonResponseException(404, "File not found: " + id);
        }
        Properties entry = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            entry.load(in);
        }
        return entry;
    }

    private t3.b_2 store(String id, Properties entry, byte[] data) throws IOException {
        File dataFile = new File(root, id + ".data");
        Long limit = Long.getLong("drive.limit");
        if (limit != null && usage() - dataFile.length() + data.length > limit) {
            throw new GoogleJsonResponseException(403, "The user's Drive storage quota has been exceeded.");
        }
        entry.setProperty("etag", "e" + UUID.randomUUID());
        Files.write(dataFile.toPath(), data);
        try (FileOutputStream out = new FileOutputStream(new File(root, id + ".properties"))) {
            entry.store(out, null);
        }
        return toResource(id, entry);
    }

    private long usage() {
        long total = 0;
        for (File file : root.listFiles((dir, name) -> name.endsWith(".data"))) {
            total += file.length();
        }
        return total;
    }

    private t3.b_2 toResource(String id, Properties entry) {
        t3.b_2 file = new t3.b_2().y(entry.getProperty("title")).v(entry.getProperty("description")).w(entry.getProperty("mimeType"));
        file.id = id;
        file.etag = entry.getProperty("etag");
        file.fileSize = new File(root, id + ".data").length();
        file.downloadUrl = "drive:///" + id;
        List<d_2> parents = new ArrayList<>();
        for (String parent : entry.getProperty("parents", "").split(",")) {
            if (!parent.isEmpty()) {
                parents.add(new d_2().p(parent));
            }
        }
        return file.x(parents);
    }

    /** Lists the entries matching every clause of the query: field = 'value' or 'id' in parents. */
    private t3.c_2 list(String query) throws IOException {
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
            throw new GoogleJsonResponseException(400, "Invalid query: " + query);
        }
        List<t3.b_2> items = new ArrayList<>();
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
        return new t3.c_2(items);
    }

    private static String unescape(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }
}
