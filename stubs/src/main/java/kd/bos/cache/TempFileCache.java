/* Stand-in of the platform's temporary-file cache interface (see CacheFactory for the in-memory implementation). */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;

public interface TempFileCache {

    /** Keeps the bytes; returns "tempfile/download.do?configKey=<key>". */
    String saveAsUrl(String fileName, byte[] data, int timeoutSeconds);

    /** Keeps the stream's bytes; returns "tempfile/download.do?configKey=<key>". */
    String saveAsUrl(String fileName, InputStream in, int timeoutSeconds);

    /** The kept bytes of a URL containing "configKey=<key>", or of "<domain url>/<path>"; IOException when unknown. */
    InputStream getInputStream(String url) throws IOException;
}
