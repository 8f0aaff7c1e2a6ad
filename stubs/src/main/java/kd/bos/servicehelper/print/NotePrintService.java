/* Stand-in of the platform's (old-template) print service: a PDF of one record read from the store
   (standin.PrintPdf); a pk that is no id (the module's placeholder Object for report pages) prints the page's data. */
package kd.bos.servicehelper.print;

import java.util.Collections;

import standin.PrintPdf;

public class NotePrintService {

    public byte[] createSinglePdf(String pageId, String formId, String templateId, Object pk) {
        if (pk instanceof Number || pk instanceof String) {
            return PrintPdf.records(formId, pageId, templateId, Collections.singletonList(pk));
        }
        return PrintPdf.page(formId, pageId, templateId, "report");
    }
}
