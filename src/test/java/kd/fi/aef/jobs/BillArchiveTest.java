/*
 * Job 4: ordinary bills with their attachments, by date range, archived by ArchiveExceTask to the archive repository
 * (upload way 3). Data: jobs/bill-task.json (org 100, payable bills 9001-9007 of which 9001-9003 are due, 9004 already
 * archived, task 5001 for January-February 2024) and jobs/bill-split.json (batchnum 2, payable bills by month and bank
 * statements by period, task 5004). The helpers here serve the e-statement and asset-card tests too.
 */
package kd.fi.aef.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.JobRun;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.model.Attach;
import standin.Store;

/**
 * Runs the scheduled archive task through JobRun on JSON data files, then checks the outcome in
 * two places: the store (archive records, task rows and their entries, error logs, write-back
 * flags) and the repository folder under the run's out folder. The helpers turn each result into a
 * sorted map, list or string, so expectations can be plain literals. Batch codes are generated
 * during the run, so file names are compared with the code written as {batch}. Direct calls into
 * LogicUtils and ArchiveUtil go through load, which first drops cached system parameters, as
 * JobRun does before each run.
 */
class BillArchiveTest {

    /**
     * JobRun writes this JSON to a temporary file and passes its path to the job; both
     * bill-task.json tests use task 5001.
     */
    private static final String PARAMS = "{\"taskId\": 5001, \"taskEntityName\": \"aef_task\", \"pageId\": \"p1\"}";
    /**
     * The January XML name; batches and read swap {batch} for the real batch code.
     */
    private static final String JAN = "Org One2024-01单据{batch}.xml";

    @Test
    void billsOfTheDateRangeWithTheirAttachments() throws Exception {
        // Each call gets a fresh temporary out folder, so no earlier run's files can appear.
        Path out = JobRun.task(JobRun.data("bill-task.json"), PARAMS);
        // task formats "status batchcount error"; a null error becomes an empty string, which
        // leaves the trailing space.
        assertEquals("3 2 ", task(5001));
        // 9004 keeps its old record; 9005 is not audited, 9006 of another org, 9007 after the range.
        assertEquals("{9001=[9001, 9002], 9003=[9003], 9004=[9004]}", batchesOf("ap_finapbill").toString());
        assertEquals("old", record(9004).getString("batchcode"));
        // Maps each batch code to the sorted file names received in it.
        Map<String, List<String>> batches = batches(out);
        String jan = record(9001).getString("batchcode");
        // Plain string order puts digits before upper case before lower case, so attachments
        // "9001_…" come first, then "Org…", then "ap_…" prints.
        assertEquals(List.of("9001_8001.txt", "9002_8501.txt", JAN, "ap_finapbill_9001.pdf", "ap_finapbill_9002.pdf"),
                batches.get(jan));
        assertEquals(List.of("Org One2024-02单据{batch}.xml", "ap_finapbill_9003.pdf"),
                batches.get(record(9003).getString("batchcode")));
        assertEquals("contract of AP-0001", read(out, jan, "9001_8001.txt"));
        assertTrue(pdfText(out, jan, "ap_finapbill_9002.pdf").contains("billno: AP-0002"));
        String xml = read(out, jan, JAN);
        // The whole XML is passed as the message, so a failure shows the full document.
        assertTrue(xml.contains("<billid>ap_invoice_9001</billid><billcode>AP-0001</billcode><voucherorgnumber>ORG01"
                + "</voucherorgnumber><voucherorgname>Org One</voucherorgname><period>2024-01</period>"), xml);
        // Each attachment is listed under its stored name and its source name; the draft
        // attachment must not appear at all.
        assertTrue(xml.contains("<name><![CDATA[9001_8001.txt]]></name><srcname><![CDATA[contract.txt]]></srcname>")
                && xml.contains("<name><![CDATA[9002_8501.txt]]></name><srcname><![CDATA[approval.txt]]></srcname>")
                && !xml.contains("draft"), xml);
        // "main 2/2/0" reads as two bills in the batch, two ok, none failed.
        assertEquals(List.of("mainattach 1/1/0", "mainprocessattach 1/1/0", "main 2/2/0"), entry(5001, jan));
        // Only the bills archived in this run carry isarchive; 9004, which kept its old record, is
        // absent.
        assertEquals(List.of(9001L, 9002L, 9003L), writtenBack());
    }

    @Test
    void batchesByMonthOrPeriodOfAtMostBatchnumUnarchivedBills() {
        // A second data file with its own task id, so the params are given inline here.
        JobRun.task(JobRun.data("bill-split.json"), "{\"taskId\": 5004, \"taskEntityName\": \"aef_task\", \"pageId\": \"p1\"}");
        // Six batches in total: three groups of payable bills and three of bank statements, as the
        // next asserts show.
        assertEquals("3 6 ", task(5004));
        // Payable bills by month (9001, 9002, 9008 in January); bank statements by their period, whatever the
        // date (9302 is dated February in period 202401).
        assertEquals("{9001=[9001, 9002], 9003=[9003], 9008=[9008]}", batchesOf("ap_finapbill").toString());
        assertEquals("{9301=[9301, 9302], 9303=[9303], 9304=[9304]}", batchesOf("cas_bankstatement").toString());
        // The filing periods of all four bank-statement records are sorted, so row order does not
        // matter: three in 202401 and one in 202402.
        assertEquals(List.of(202401L, 202401L, 202401L, 202402L), JobRun.rows("aef_acelre", "filingperiod",
                new QFilter("billtype", "=", "cas_bankstatement")).stream().map(r -> r.getLong("filingperiod")).sorted()
                .collect(Collectors.toList()));
        // A reversed bill is archived again on its own record.
        DynamicObject again = record(9003);
        // The record keeps id 7003 but holds type "1" and an empty reason again.
        assertEquals(List.of(7003L, "1", ""), List.of(again.getLong("id"), again.getString("type"), again.getString("reason")));
        assertNotEquals("old", again.getString("batchcode"));
    }

    @Test
    void aFailedPrintSkipsItsBillAndAMissingAttachmentFailsItsBatch() throws Exception {
        // 9002 is deleted while its batch is archived: the print service finds no such record.
        Path out = JobRun.task(JobRun.data("bill-task.json"), PARAMS, 9002L);
        assertEquals("{9001=[9001], 9003=[9003], 9004=[9004]}", batchesOf("ap_finapbill").toString());
        String jan = record(9001).getString("batchcode");
        // row returns the first error-log row; this run is expected to log exactly one.
        DynamicObject log = JobRun.row("aef_errorlog", "billid,billno,org,batchcode,errorinfo");
        assertEquals(List.of(9002L, "AP-0002", 100L, jan), List.of(log.getLong("billid"), log.getString("billno"),
                log.getLong("org"), log.getString("batchcode")));
        // Only the prefix is compared, because the rest of the message carries the exception's own
        // text.
        assertTrue(log.getString("errorinfo").startsWith("单据：ap_finapbill，9002套打文件上传失败，异常原因为“"), log.getString("errorinfo"));
        assertEquals(List.of("9001_8001.txt", JAN, "ap_finapbill_9001.pdf"), batches(out).get(jan));
        assertFalse(read(out, jan, JAN).contains("9002"));
        // There is no process-attachment sub-entry, and "main 2/1/1" counts both bills with one
        // failed.
        assertEquals(List.of("mainattach 1/1/0", "main 2/1/1"), entry(5001, jan));
        // Status "4" here against "3" in the clean run, with the same two batches.
        assertEquals("4 2 ", task(5001));
        assertEquals(List.of(9001L, 9003L), writtenBack());

        // An attachment the file service does not hold stops its whole batch; the other month archives.
        out = JobRun.task(variant("bill-task.json", "{$files: {'att/wf-9002.txt': 'approved'}}"), PARAMS);
        assertEquals("{9003=[9003], 9004=[9004]}", batchesOf("ap_finapbill").toString());
        // entryRow takes the first entry in status "4"; orElseThrow fails the test if there is
        // none.
        DynamicObject failed = entryRow(5001, "4");
        assertTrue(failed.getString("entryerror").startsWith("IOException财务应付单上传至文件服务器失败，原因为“java.io.IOException:"
                + " no attachment file at att/9001-a.txt"), failed.getString("entryerror"));
        // The failed batch's folder must not contain the January XML.
        assertFalse(batches(out).get(failed.getString("batchcode")).contains(JAN));
        assertEquals(List.of(9003L), writtenBack());
    }

    @Test
    void theFieldMappingChoosesTheDescribedFields() throws Exception {
        // Adds an enabled field mapping for payable bills, so the XML tags come from the xmlfiled
        // values.
        Path out = JobRun.task(variant("bill-task.json", "{aef_fieldmapping: [{billtype: 'ap_finapbill', enable: true,"
                + " entryentity: [{fieldnumber: 'id', fieldtype: '1', xmlfiled: 'srcid'},"
                + " {fieldnumber: 'billno', fieldtype: '1', xmlfiled: 'code'},"
                + " {fieldnumber: 'org', fieldtype: '3', displayprop: '3', xmlfiled: 'orgtext'},"
                + " {fieldnumber: 'bizdate', fieldtype: '5', xmlfiled: 'bizday'}]}]}"), PARAMS);
        assertEquals("3 2 ", task(5001));
        String xml = read(out, record(9001).getString("batchcode"), JAN);
        // The org field with displayprop '3' renders as name plus number ("Org OneORG01"), and the
        // date is written as yyyy-MM-dd; billid and period still appear even though they are not
        // mapped.
        assertTrue(xml.contains("<billid>ap_invoice_9001</billid><code>AP-0001</code><orgtext>Org OneORG01</orgtext>"
                + "<bizday>2024-01-10</bizday><period>2024-01</period><billtype>"), xml);
        // Once the mapping is enabled, the default tags are no longer written.
        assertFalse(xml.contains("srcid") || xml.contains("voucherorgnumber"), xml);
        assertTrue(batches(out).get(record(9001).getString("batchcode")).contains("9001_8001.txt"));
    }

    @Test
    void theRegisteredFilterKeepsVoucherAndPublicAttachmentsOut() {
        // Rows are loaded straight into the store and the methods are called without a task run.
        load("{bos_attachment: ["
                + "{id: 1, fbilltype: 'ap_finapbill', finterid: '9001', fattachmentpanel: 'attachmentpanel', fattachmentname: 'a.pdf', fextname: 'pdf', ffileid: 'f/a'},"
                + "{id: 2, fbilltype: 'ap_finapbill', finterid: '9001', fattachmentpanel: 'draftpanel', fattachmentname: 'b.pdf', fextname: 'pdf', ffileid: 'f/b'},"
                + "{id: 3, fbilltype: 'ap_finapbill', finterid: '9002', fattachmentpanel: 'attachmentpanel', fattachmentname: 'c.pdf', fextname: 'pdf', ffileid: 'f/c'},"
                + "{id: 4, fbilltype: 'gl_voucher', finterid: '7001', fattachmentname: 'v.pdf', fextname: 'pdf', ffileid: 'f/v'}],"
                + " wf_approvalattachment: [{billtype: 'ap_finapbill', businesskey: '9001', attachmentid: 11},"
                + " {billtype: 'ap_finapbill', businesskey: '9001', attachmentid: 12}],"
                + " bd_attachment: [{id: 11, name: 'ok.pdf', type: 'pdf', url: 'f/ok', finterid: '9001'},"
                + " {id: 12, name: 'public.pdf', type: 'pdf', url: 'f/public', finterid: '0'}]}");
        // With a null panel argument, both panels of 9001 are kept and the voucher attachment is
        // left out.
        assertEquals("{9001=[1 a.pdf pdf f/a, 2 b.pdf pdf f/b], 9002=[3 c.pdf pdf f/c]}",
                attaches(LogicUtils.getIdAndAttacheFiles("ap_finapbill", Set.of(9001L, 9002L), null)));
        // With a panel map, only attachments of the listed panel keys remain, so b.pdf in
        // draftpanel is dropped.
        assertEquals("{9001=[1 a.pdf pdf f/a], 9002=[3 c.pdf pdf f/c]}", attaches(LogicUtils.getIdAndAttacheFiles("ap_finapbill",
                Set.of(9001L, 9002L), "{\"attachmentpanel\": \"Attachments\"}")));
        assertEquals("{}", attaches(LogicUtils.getIdAndAttacheFiles("gl_voucher", Set.of(7001L), null)));
        // Approval attachment 12 has finterid '0' and is dropped, so only 11 is returned.
        assertEquals("[11 ok.pdf pdf f/ok]", LogicUtils.getIdAndProcessAttacheFiles("ap_finapbill", 9001L).stream()
                .map(BillArchiveTest::attach).collect(Collectors.toList()).toString());
    }

    @Test
    void archivedTaxBillsOfTheUploadWayAndOrg() {
        load("{aef_acelre_tax: [{billtype: 'ap_finapbill', billid: 1, type: '1', uploadway: '3', org: 100},"
                + "{billtype: 'ap_finapbill', billid: 2, type: '2', uploadway: '3', org: 100},"
                + "{billtype: 'ap_finapbill', billid: 3, type: '1', uploadway: '5', org: 100},"
                + "{billtype: 'ap_finapbill', billid: 4, type: '1', uploadway: '3', org: 200},"
                + "{billtype: 'ar_finarbill', billid: 5, type: '1', uploadway: '3', org: 100},"
                + "{billtype: 'ap_finapbill', billid: 6, type: '1', uploadway: '3', org: 100}]}");
        // Only rows with type '1', upload way '3', org 100 and bill type ap_finapbill match: ids 1
        // and 6.
        assertEquals(Set.of(1L, 6L), ArchiveUtil.getHasArchivedIds("3", 100L, "ap_finapbill"));
    }

    // ---- helpers (also used by ElecStatementArchiveTest and FaCardArchiveTest) ----

    /** "status batchcount error" of a task. */
    static String task(long id) {
        // Reads the first aef_task row with this id.
        DynamicObject t = JobRun.row("aef_task", "taskstatus,batchcount,error", new QFilter("id", "=", id));
        return t.getString("taskstatus") + " " + t.getInt("batchcount") + " " + (t.getString("error") == null ? "" : t.getString("error"));
    }

    /** The type-1 records of a bill type: their bill ids grouped by batch code, keyed by each group's first id. */
    static Map<Long, List<Long>> batchesOf(String billType) {
        // A TreeMap keyed by batch code makes the iteration order fixed.
        Map<String, List<Long>> byBatch = new TreeMap<>();
        for (DynamicObject r : JobRun.rows("aef_acelre", "billid,batchcode", new QFilter("billtype", "=", billType),
                new QFilter("type", "=", "1"))) {
            byBatch.computeIfAbsent(r.getString("batchcode"), k -> new ArrayList<>()).add(r.getLong("billid"));
        }
        Map<Long, List<Long>> result = new TreeMap<>();
        byBatch.values().forEach(ids -> {
            // Natural order; for example, a batch holding 9002 and 9001 becomes key 9001 with
            // [9001, 9002].
            ids.sort(null);
            result.put(ids.get(0), ids);
        });
        return result;
    }

    /**
     * Returns the first aef_acelre row the query yields for this bill id, or null if there is
     * none.
     */
    static DynamicObject record(long billId) {
        return JobRun.row("aef_acelre", "id,type,reason,batchcode,filingperiod", new QFilter("billid", "=", billId));
    }

    /** The files the repository received, per batch code: names sorted, the batch code in a name written {batch}. */
    static Map<String, List<String>> batches(Path out) throws Exception {
        Map<String, List<String>> batches = new TreeMap<>();
        // With no repository folder (nothing uploaded), the result is an empty map rather than an
        // error.
        Path repository = out.resolve("repository");
        if (!Files.isDirectory(repository)) {
            return batches;
        }
        try (Stream<Path> dirs = Files.list(repository)) {
            // Only subfolders count as batches; loose files directly under repository are ignored.
            for (Path dir : dirs.filter(Files::isDirectory).collect(Collectors.toList())) {
                String batch = dir.getFileName().toString();
                try (Stream<Path> files = Files.list(dir)) {
                    // Replacing the batch code with {batch} keeps expected names independent of
                    // the generated code.
                    batches.put(batch, files.map(f -> f.getFileName().toString().replace(batch, "{batch}")).sorted()
                            .collect(Collectors.toList()));
                }
            }
        }
        return batches;
    }

    /** A received file as text; {batch} in the name stands for the batch code. */
    static String read(Path out, String batch, String name) throws Exception {
        // Reverses the {batch} substitution to find the real file.
        return Files.readString(out.resolve("repository").resolve(batch).resolve(name.replace("{batch}", batch)),
                StandardCharsets.UTF_8);
    }

    static String pdfText(Path out, String batch, String name) throws Exception {
        // Loads the PDF with PDFBox and extracts its text so assertions can look for field values.
        try (PDDocument doc = Loader.loadPDF(new File(out.resolve("repository").resolve(batch).resolve(name).toString()))) {
            return new PDFTextStripper().getText(doc);
        }
    }

    /** The sub-entries of a task's entry for a batch, as "classifier count/ok/fail". */
    static List<String> entry(long taskId, String batch) {
        List<String> subs = new ArrayList<>();
        // Loads the task with its entries; only entries whose batch code matches contribute
        // sub-entries.
        for (DynamicObject e : BusinessDataServiceHelper.loadSingle(taskId, "aef_task").getDynamicObjectCollection("taskentry")) {
            if (batch.equals(e.getString("batchcode"))) {
                for (DynamicObject s : e.getDynamicObjectCollection("subtaskentry")) {
                    subs.add(s.getString("classifier") + " " + s.getInt("count") + "/" + s.getInt("okcount") + "/" + s.getInt("failcount"));
                }
            }
        }
        return subs;
    }

    /** The (only) entry of a task in this status. */
    static DynamicObject entryRow(long taskId, String status) {
        // Takes the first entry in the given status and throws if there is none.
        return BusinessDataServiceHelper.loadSingle(taskId, "aef_task").getDynamicObjectCollection("taskentry").stream()
                .filter(e -> status.equals(e.getString("entrystatus"))).findFirst().orElseThrow();
    }

    /** The payable bills the write-back service marked archived. */
    private static List<Long> writtenBack() {
        // Sorted, so the order of the store's rows does not matter.
        return JobRun.rows("ap_finapbill", "id", new QFilter("isarchive", "=", true)).stream().map(r -> r.getLong("id"))
                .sorted().collect(Collectors.toList());
    }

    /** The data file with its top-level keys replaced or added from the JSON given. */
    static Path variant(String name, String replace) throws Exception {
        // OrderedField keeps the key order of the file when it is written back out.
        JSONObject data = JSON.parseObject(Files.readString(JobRun.data(name), StandardCharsets.UTF_8), Feature.OrderedField);
        // putAll replaces each given top-level value whole; nested content is not merged.
        data.putAll(JSON.parseObject(replace, Feature.OrderedField));
        // Each call writes a new temporary file, so variants never overwrite each other or the
        // source file.
        Path file = Files.createTempFile("aef-" + name.replace(".json", ""), ".json");
        Files.writeString(file, data.toJSONString(), StandardCharsets.UTF_8);
        return file;
    }

    /** Loads rows into the store for a direct call, as a new host (the cached system parameters go). */
    private static void load(String json) {
        // Same clearing as JobRun.run, so system parameters cached by an earlier run do not leak
        // into a direct call.
        for (DynamicObject param : QueryServiceHelper.query("aef_sysparam", "key", null)) {
            SysParamConfig.remove(param.getString("key"));
        }
        // Parsing and re-serialising turns the lenient text (unquoted keys, single quotes) into
        // standard JSON before loading.
        Store.get().loadJson(JSON.parseObject(json).toJSONString());
    }

    private static String attaches(Map<Long, List<Attach>> map) {
        // The TreeMap orders bill ids, and each list is sorted as strings, so the output is
        // deterministic.
        return new TreeMap<>(map).entrySet().stream().map(e -> e.getKey() + "=" + e.getValue().stream()
                .map(BillArchiveTest::attach).sorted().collect(Collectors.toList())).collect(Collectors.joining(", ", "{", "}"));
    }

    private static String attach(Attach a) {
        // Formats an attachment as "id name ext url", as the expected strings are written.
        return a.getId() + " " + a.getFileName() + " " + a.getExtName() + " " + a.getUrl();
    }
}
