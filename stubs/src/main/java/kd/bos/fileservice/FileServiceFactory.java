/* Stand-in of the platform's file-service factory: the attachment file service serves the data file's "$files"
   (standin.Store.file(path)); an absent path is an IOException. */
package kd.bos.fileservice;

import java.io.IOException;

public class FileServiceFactory {

    private static final FileService ATTACHMENTS = (path, out, userAgent) -> {
        byte[] data = standin.Store.get().file(path);
        if (data == null) {
            throw new IOException("no attachment file at " + path);
        }
        out.write(data);
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
