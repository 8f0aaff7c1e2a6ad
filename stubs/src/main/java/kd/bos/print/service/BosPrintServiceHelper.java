/* Stand-in of the platform's (new-template) print service: each task of the work becomes one PDF (standin.PrintPdf:
   every record of its pks, read from the store, one per page; or, for a report page / no pks, the page's data),
   kept in the temp-file cache; the result lists the cache URLs ("tempfile/download.do?configKey=..."). */
package kd.bos.print.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import standin.PrintPdf;

public class BosPrintServiceHelper {

    private static final int TIMEOUT_SECONDS = 3600;

    public static PrtAttach execPrint(PrintWork work) {
        PrtAttach result = new PrtAttach();
        for (PrintTask task : work.getTasks()) {
            String pageId = task.getPageId() != null ? task.getPageId() : work.getPageId();
            List<Object> pks = task.getPkIds();
            byte[] pdf;
            String name;
            if ("report".equals(task.getPrintType()) || pks == null || pks.isEmpty()) {
                pdf = PrintPdf.page(task.getFormId(), pageId, task.getTplId(), task.getPrintType());
                name = task.getFormId() + ".pdf";
            } else {
                pdf = PrintPdf.records(task.getFormId(), pageId, task.getTplId(), pks);
                name = task.getFormId() + "_" + pks.get(0) + ".pdf";
            }
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, pdf, TIMEOUT_SECONDS);
            result.getAttachDetail().add(new PrtAttach.AttachDetail(url));
        }
        return result;
    }

    public static InputStream getFileInputStream(String filePath) throws IOException {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(filePath);
    }
}
