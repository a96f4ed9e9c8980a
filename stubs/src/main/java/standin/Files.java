// Stand-in engine: the local folder behind the file service and the temp file cache.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * One folder (the system property standin.files, or a new temp folder) holds every stored file.
 * Temp files live under tempfile/&lt;id&gt;/&lt;name&gt; and are named by a URL carrying configKey and id;
 * files of the file service live under the path they were uploaded with, which is their URL.
 */
public final class Files {

    private static final String BASE = "http://localhost/standin/";
    private static final String TEMP = "tempfile";
    private static File dir;

    private Files() {
    }

    /** The folder that holds the stored files. */
    public static synchronized File dir() {
        if (dir == null) {
            try {
                String configured = System.getProperty("standin.files");
                if (configured == null || configured.isEmpty()) {
                    dir = java.nio.file.Files.createTempDirectory("standin-files").toFile();
                } else {
                    dir = new File(configured).getAbsoluteFile();
                    java.nio.file.Files.createDirectories(dir.toPath());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return dir;
    }

    /** Stores the stream as a temp file and returns the URL that names it. */
    public static String save(String name, InputStream in) {
        String id = UUID.randomUUID().toString().replace("-", "");
        String fileName = safeName(name);
        copy(in, new File(new File(new File(dir(), TEMP), id), fileName));
        return BASE + TEMP + "/download?configKey=standin.tempfile&id=" + id + "&name="
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
    }

    /** Stores the stream under the path (the file service's storage path) and returns its URL, the path. */
    public static String store(String path, InputStream in) {
        String url = path.replace('\\', '/');
        if (!url.startsWith("/")) {
            url = "/" + url;
        }
        copy(in, new File(dir(), url.substring(1)));
        return url;
    }

    /** The local file a URL (or a storage path, or a plain local path) names. */
    public static File file(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("No file url");
        }
        if (url.contains("configKey")) {
            String id = param(url, "id");
            String name = param(url, "name");
            File folder = new File(new File(dir(), TEMP), id == null ? "" : id);
            if (name != null) {
                return new File(folder, name);
            }
            File[] found = folder.listFiles();
            return found != null && found.length == 1 ? found[0] : new File(folder, "missing");
        }
        String path = url;
        if (path.startsWith(BASE)) {
            path = path.substring(BASE.length() - 1);
        } else if (path.matches("(?i)^https?://.*")) {
            int slash = path.indexOf('/', path.indexOf("//") + 2);
            path = slash < 0 ? "/" : path.substring(slash);
        }
        File stored = new File(dir(), path.startsWith("/") ? path.substring(1) : path);
        if (stored.exists()) {
            return stored;
        }
        File local = new File(url);
        return local.isAbsolute() && local.exists() ? local : stored;
    }

    private static String param(String url, String key) {
        int query = url.indexOf('?');
        for (String pair : url.substring(query + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String safeName(String name) {
        String result = name == null || name.isEmpty() ? "file" : name.replace('/', '_').replace('\\', '_');
        return result.equals(".") || result.equals("..") ? "file" : result;
    }

    /** Copies the stream to the file; the stream stays open, its owner closes it. */
    private static void copy(InputStream in, File target) {
        try {
            java.nio.file.Files.createDirectories(target.getParentFile().toPath());
            java.nio.file.Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
