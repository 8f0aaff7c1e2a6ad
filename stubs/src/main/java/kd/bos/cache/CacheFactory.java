/* Stand-in of the platform's cache factory: one in-memory, thread-safe temp-file cache for the JVM. Each saved file
   gets a key ("tempfile/download.do?configKey=<key>"); it is also found by its file name taken as a path relative
   to the domain context URL ("<domain url>/<file name>"). Entries do not expire. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.url.UrlService;

public abstract class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory() {
    };

    private final TempFileCache tempFileCache = new MemoryTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    private static final class MemoryTempFileCache implements TempFileCache {
        private static final String KEY = "configKey=";
        private final Map<String, byte[]> byKey = new ConcurrentHashMap<>();
        private final Map<String, byte[]> byPath = new ConcurrentHashMap<>();

        /**
         * In this stub timeoutSeconds is ignored, so a saved file stays readable for the life of
         * the JVM; the platform's temp-file cache instead drops the file once that many seconds
         * have passed.
         */
        public String saveAsUrl(String fileName, byte[] data, int timeoutSeconds) {
            byte[] copy = data == null ? new byte[0] : data.clone();
            String key = UUID.randomUUID().toString().replace("-", "");
            byKey.put(key, copy);
            if (fileName != null) {
                byPath.put(trimSlash(fileName), copy);
            }
            return "tempfile/download.do?" + KEY + key;
        }

        public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
            try {
                return saveAsUrl(fileName, in.readAllBytes(), timeoutSeconds);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public InputStream getInputStream(String url) throws IOException {
            if (url == null) {
                throw new IOException("temp file url is null");
            }
            byte[] data;
            int at = url.indexOf(KEY);
            if (at >= 0) {
                String key = url.substring(at + KEY.length());
                int amp = key.indexOf('&');
                data = byKey.get(amp >= 0 ? key.substring(0, amp) : key);
            } else {
                String path = url;
                String domain = UrlService.getDomainContextUrl();
                if (path.startsWith(domain)) {
                    path = path.substring(domain.length());
                }
                data = byPath.get(trimSlash(path));
            }
            if (data == null) {
                throw new IOException("no temp file for " + url);
            }
            return new ByteArrayInputStream(data);
        }

        private static String trimSlash(String s) {
            int i = 0;
            while (i < s.length() && s.charAt(i) == '/') {
                i++;
            }
            return s.substring(i);
        }
    }
}
