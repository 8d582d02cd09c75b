package kd.bos.fileservice;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;

/**
 * Stand-in for the platform's temporary-file service. Files are written to a local folder, the
 * system property "tempfile.dir" (default: the system temp folder), and served under the request's
 * client path: the URL ends with "tempfile/download?file=" and the stored file's name.
 */
public class TempFileService {
    private static final String DOWNLOAD = "tempfile/download?file=";

    private TempFileService() {
    }

    public static String saveAsUrl(String fileName, byte[] content) throws IOException {
        Path folder = Paths.get(System.getProperty("tempfile.dir", System.getProperty("java.io.tmpdir")));
        Files.createDirectories(folder);
        String stored = ID.genLongId() + "-" + fileName.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
        Files.write(folder.resolve(stored), content);
        String clientPath = RequestContext.get().getClientFullContextPath();
        String base = clientPath == null ? "" : clientPath.endsWith("/") ? clientPath : clientPath + "/";
        return base + DOWNLOAD + URLEncoder.encode(stored, StandardCharsets.UTF_8);
    }

    /** The stored file a download URL names, as the platform's download would serve it. */
    public static Path getFile(String url) {
        String stored = URLDecoder.decode(url.substring(url.indexOf(DOWNLOAD) + DOWNLOAD.length()), StandardCharsets.UTF_8);
        return Paths.get(System.getProperty("tempfile.dir", System.getProperty("java.io.tmpdir"))).resolve(stored);
    }
}
