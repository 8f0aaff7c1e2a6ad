/* Stand-in of the platform's file-service interface: download of a stored file. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;

public interface FileService {

    void download(String path, OutputStream out, String userAgent) throws IOException;
}
