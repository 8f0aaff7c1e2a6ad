/* Stand-in of the platform's print job: page, language, export type and its tasks (the print stand-in reads the
   page and the tasks). */
package kd.bos.print.api;

import java.util.ArrayList;
import java.util.List;

public class PrintWork {
    private String pageId;
    private String printLang;
    private String expType;
    private final List<PrintTask> tasks = new ArrayList<>();

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public void add(PrintTask task) {
        tasks.add(task);
    }

    public List<PrintTask> getTasks() {
        return tasks;
    }
}
