/*
 * Job 13, upload way 1: bills and ledgers archived by ArchiveExceTask through the page engine to the image server
 * stand-in (<out>/images/<bill type><bill id>/), and undone by the reverse operation (DOWJONESUtils). Data: jobs/way1-*.json.
 */
package kd.fi.aef.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.aef.JobRun;
import kd.fi.aef.common.ArchivePageEngin;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.SchemeEntry;
import standin.Store;

/**
 * Runs archive tasks and the reverse operation for the image-server upload way, then checks the
 * files under <out>/images and the aef_acelre records. Each test seeds data through JobRun and
 * asserts three things: the aef_task status and error, the sorted relative paths under images, and
 * the sorted record rows. A reverse passes <out>/store.json as its data, so it has to come after
 * the task that produced that output. The helpers capture stdout and stderr while a call runs,
 * list files, read PDF text with PDFBox, and build variant data files by text replacement.
 */
class ImageServerArchiveTest {

    /**
     * Task 5001 archives bills and task 5101 archives ledgers; both use aef_task as the task
     * entity and page p1.
     */
    static final String BILL_TASK = "{\"taskId\": 5001, \"taskEntityName\": \"aef_task\", \"pageId\": \"p1\"}";
    static final String LEDGER_TASK = "{\"taskId\": 5101, \"taskEntityName\": \"aef_task\", \"pageId\": \"p1\"}";
    /**
     * The option JSON passed to every reverse operation; no test asserts the reason text.
     */
    static final String REASON = "{\"reason\": \"wrong period\"}";

    @Test
    void billsArchivedAndReversed() throws Exception {
        Path out = JobRun.task(JobRun.data("way1-bill.json"), BILL_TASK);
        // A successful run leaves status 3 and no error; the failure case further down expects
        // status 4 with a message.
        assertTask(5001, "3", null);
        // Each bill under <type><id>: the print first, as <type><id>.pdf; an attachment after it keeps its own name.
        Path images = out.resolve("images");
        // files sorts the paths, so the attachment 9001_8801.pdf comes before the bill's own
        // print; bill 9002 has only its print.
        assertEquals(List.of("ap_finapbill9001/9001_8801.pdf", "ap_finapbill9001/ap_finapbill9001.pdf",
                "ap_finapbill9002/ap_finapbill9002.pdf"), files(images));
        // The print is a real PDF whose extracted text carries bill number AP-0001, while the
        // attachment is compared as raw text, so its content is stored as given rather than
        // rendered.
        assertTrue(text(images.resolve("ap_finapbill9001/ap_finapbill9001.pdf")).contains("AP-0001"));
        assertEquals("contract of AP-0001", Files.readString(images.resolve("ap_finapbill9001/9001_8801.pdf")));
        // There is one record per bill, each with upload way 1 and type 1, and each row is read
        // back as "billid uploadway type".
        assertEquals(List.of("9001 1 1", "9002 1 1"), records("aef_acelre", "billid,uploadway,type"));

        // Reverse takes the record id rather than the bill id, so the id is looked up through
        // billid.
        long record = JobRun.row("aef_acelre", "id", new QFilter("billid", "=", 9001L)).getLong("id");
        // printed captures the launcher's summary, which is the only place the success or failure
        // of the operation shows.
        String printed = printed(() -> JobRun.op(out.resolve("store.json"), out, "aef_acelre", "reverse", REASON, record));
        assertTrue(printed.contains("operation succeeded"), printed);
        // Reversing 9001 removes both its print and its attachment, and bill 9002 keeps its
        // folder.
        assertEquals(List.of("ap_finapbill9002/ap_finapbill9002.pdf"), files(images));
        assertEquals(List.of("9002"), records("aef_acelre", "billid"));
    }

    @Test
    void reverseDeletesWhatTheServerNoLongerHoldsOnlyForReports() throws Exception {
        // A fresh output directory with no task run; the images folder is filled by hand to
        // represent what the server holds.
        Path out = JobRun.newOut();
        // write gives each file its own name as content, since only the file's presence matters
        // here.
        write(out.resolve("images/ap_finapbill9001/ap_finapbill9001.pdf"));
        write(out.resolve("images/aef_rpt42/aef_rpt42.pdf"));
        // 6001 is on the server: deleted. 6002, a bill the server never got: kept, with an error naming it.
        // 6003, a ledger the server never got: deleted all the same.
        String printed = printed(() -> JobRun.op(JobRun.data("way1-records.json"), out, "aef_acelre", "reverse", REASON,
                6001L, 6002L, 6003L));
        // One record that cannot be deleted makes the whole operation report failure, yet 6001 and
        // 6003 are still deleted, as the next assertion shows.
        assertTrue(printed.contains("operation failed") && printed.contains("error: 单据 AP-0002 删除归档影像失败。"), printed);
        assertEquals(List.of("6002"), records("aef_acelre", "id"));
        // The print for 6001 is gone, while aef_rpt42 stays because it belongs to the report-form
        // record handled next.
        assertEquals(List.of("aef_rpt42/aef_rpt42.pdf"), files(out.resolve("images")));

        // A report-form record goes from its own entity (aef_acelre_rpt).
        printed = printed(() -> JobRun.op(out.resolve("store.json"), out, "aef_acelre_rpt", "reverse", REASON, 6101L));
        assertTrue(printed.contains("operation succeeded"), printed);
        assertEquals(List.of(), records("aef_acelre_rpt", "id"));
        // Deleting 6101 removes only its own record and the aef_rpt42 print; bill record 6002,
        // left by the earlier call, remains.
        assertEquals(List.of("6002"), records("aef_acelre", "id"));
        assertEquals(List.of(), files(out.resolve("images")));
    }

    @Test
    void taskFailsWithoutTheImageServer() throws Exception {
        // No port: nothing is started and the upload finds no server; the task fails and nothing is recorded.
        Path out = JobRun.task(variant("way1-bill.json", "\"serviceport\": \"28701\"", "\"serviceport\": \"\""), BILL_TASK);
        // The task row carries a generic failure message that points to the log for details.
        assertTask(5001, "4", "归档失败，详见日志。");
        assertEquals(List.of(), records("aef_acelre", "id"));
        // The images folder is not created when no upload took place.
        assertFalse(Files.exists(out.resolve("images")));
        // No address: the task fails before it starts.
        JobRun.task(variant("way1-bill.json", "\"serviceip\": \"127.0.0.1\"", "\"serviceip\": \"\""), BILL_TASK);
        assertTask(5001, "4", "道可维斯服务器路径为空。");
        // A null begintime shows that the task failed before it was marked as started.
        assertNull(JobRun.row("aef_task", "begintime", new QFilter("id", "=", 5001L)).getDate("begintime"));
    }

    @Test
    void ledgersGoUnderTheirOwnRecords() throws Exception {
        Path out = JobRun.task(JobRun.data("way1-ledger.json"), LEDGER_TASK);
        assertTask(5101, "3", null);
        // Each ledger folder is named by its bill type plus the bill id of its record: 602 for the
        // general ledger and 1603 for the subledger.
        assertEquals(List.of("gl_rpt_generalledger602/gl_rpt_generalledger602.pdf", "gl_rpt_subledger1603/gl_rpt_subledger1603.pdf"),
                files(out.resolve("images")));
        // billtype.id reads back as the entity name, such as gl_rpt_generalledger, rather than as
        // a number.
        assertEquals(List.of("gl_rpt_generalledger 602", "gl_rpt_subledger 1603"), records("aef_acelre", "billtype.id,billid"));

        long record = JobRun.row("aef_acelre", "id", new QFilter("billid", "=", 602L)).getLong("id");
        // Reversing one ledger record removes only that ledger's folder and record.
        JobRun.op(out.resolve("store.json"), out, "aef_acelre", "reverse", REASON, record);
        assertEquals(List.of("gl_rpt_subledger1603/gl_rpt_subledger1603.pdf"), files(out.resolve("images")));
        assertEquals(List.of("gl_rpt_subledger 1603"), records("aef_acelre", "billtype.id,billid"));
    }

    @Test
    void pageEngineRefusesUploadWay4() throws Exception {
        Store.get().load(JobRun.data("way1-bill.json"));
        // The engine is called without JobRun.task, so the store and the request context are set
        // up here before it runs.
        RequestContext.set(RequestContext.create(1L, "admin", "1001", "standin"));
        SchemeEntry entry = new SchemeEntry();
        entry.setSchemeId(2001L);
        entry.setOrgId(100L);
        entry.setBillType("ap_finapbill");
        entry.setIds(Set.of(9001L));
        OperateOption option = OperateOption.create();
        // The run uses upload way 4 with isReverse set to 1, which the engine refuses while
        // logging the message checked below.
        option.setVariableValue("uploadway", "4");
        option.setVariableValue("isReverse", "1");
        // A one-slot array lets the lambda pass the result out, because a local it captures must
        // be effectively final.
        ArchiveResult[] result = new ArchiveResult[1];
        String logged = printed(() -> result[0] = new ArchivePageEngin(entry, option).call());
        assertFalse(result[0].getIsSuccess());
        // A refused run leaves the success ids null, not an empty list.
        assertNull(result[0].getSuccessPkIds());
        assertTrue(logged.contains("请开启新打印逻辑参数来支持第三方归档。"), logged);
        assertEquals(List.of(), records("aef_acelre", "id"));
    }

    static void assertTask(long id, String status, String error) {
        DynamicObject task = JobRun.row("aef_task", "taskstatus,error", new QFilter("id", "=", id));
        assertEquals(status, task.getString("taskstatus"));
        String actual = task.getString("error");
        // An empty stored error counts as null, so callers pass null for a task without an error.
        assertEquals(error, actual == null || actual.isEmpty() ? null : actual);
    }

    /** The rows of an entity, each as its selected values joined by spaces, sorted. */
    static List<String> records(String entity, String select) {
        // The select string is split on commas so each field is read back in the same order, with
        // dotted names such as billtype.id used as they stand.
        List<String> names = List.of(select.split(","));
        // Sorting makes the comparison independent of the order in which the store returns rows.
        return JobRun.rows(entity, select).stream()
                .map(row -> names.stream().map(row::getString).collect(Collectors.joining(" ")))
                .sorted().collect(Collectors.toList());
    }

    /** The files under dir, as relative paths with '/', sorted; none when dir is missing. */
    static List<String> files(Path dir) throws Exception {
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> walk = Files.walk(dir)) {
                // Separators are converted to '/' so that expected paths match on any platform.
                walk.filter(Files::isRegularFile).forEach(p -> names.add(dir.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        }
        // This uses natural string order, in which digits sort before letters, so
        // ap_finapbill9001/9001_8801.pdf sorts before ap_finapbill9001/ap_finapbill9001.pdf.
        names.sort(null);
        return names;
    }

    static String text(Path pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf.toFile())) {
            return new PDFTextStripper().getText(doc);
        }
    }

    static void write(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, file.getFileName().toString());
    }

    /** The data file with each "from" text replaced by the "to" after it. */
    static Path variant(String name, String... fromTo) throws Exception {
        String text = Files.readString(JobRun.data(name), StandardCharsets.UTF_8);
        // Arguments come in from/to pairs; an odd count would read past the end at fromTo[i + 1].
        for (int i = 0; i < fromTo.length; i += 2) {
            // Each "from" text must be present, so if the data file changes and drops it the test
            // fails instead of silently running on unchanged data.
            assertTrue(text.contains(fromTo[i]), fromTo[i]);
            // String.replace changes every occurrence, not only the first.
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        // Each variant is written to its own temporary file, so the shared data file is never
        // altered.
        Path file = Files.createTempFile("aef-" + name.replace(".json", ""), ".json");
        Files.writeString(file, text, StandardCharsets.UTF_8);
        return file;
    }

    /** What the run printed (the launcher's summary and operation errors) and logged. */
    static String printed(Callable<?> run) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both streams write to one buffer, which keeps the summary and the logged errors in the
        // order they were written; autoflush pushes each write into the buffer.
        PrintStream capture = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            run.call();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
