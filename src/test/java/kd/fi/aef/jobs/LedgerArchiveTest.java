/*
 * Job 7: the general ledger and the subledger of one gl book period, archived by ArchiveExceTask to the archive
 * repository (upload way 3). Data: jobs/ledger-gl.json (org 100, book type 201, period 301, accounts 1001, 1002 with
 * leaves 1002.01 and 1002.02, balances on 1001 and 1002.01), task 5101; the other cases add system parameters or
 * archive records to it.
 */
package kd.fi.aef.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.aef.JobRun;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.impl.FPYDocumentServerHandler;

class LedgerArchiveTest {

    private static final String PARAMS = "{\"taskId\": 5101, \"taskEntityName\": \"aef_task\", \"pageId\": \"p1\"}";
    private static final String GL = "gl_rpt_generalledger";
    private static final String SUB = "gl_rpt_subledger";

    @Test
    void ledgersOfOnePeriodByBothGeneralLedgerUnits() throws Exception {
        Path out = JobRun.task(JobRun.data("ledger-gl.json"), PARAMS);
        assertTask("3", null);
        assertEquals(List.of("100-201-301"), keys(GL));
        assertEquals(List.of("100-201-301-1001", "100-201-301-100201"), keys(SUB));
        DynamicObject sub = JobRun.row("aef_acelre", "billid,billno,filingperiod,bookstype,booktypedim",
                new QFilter("uniquekey", "=", "100-201-301-100201"));
        assertEquals(List.of(100803L, "1002.01", 301L, 201L, "bd_accountbookstype"), List.of(sub.getLong("billid"),
                sub.getString("billno"), sub.getLong("filingperiod"), sub.getLong("bookstype"), sub.getString("booktypedim")));
        assertEquals(List.of("gl_rpt_generalledger_ORG01_BT01_2024-01_000.pdf",
                "gl_rpt_subledger_ORG01_BT01_2024-01_1001_000.pdf", "gl_rpt_subledger_ORG01_BT01_2024-01_1002.01_000.pdf",
                "总分类账_ORG01_BT01_2024-01.xml", "明细分类账_ORG01_BT01_2024-01_{batch}.xml"), files(out));
        String pdf = text(find(out, "gl_rpt_subledger_ORG01_BT01_2024-01_1002.01_000.pdf"));
        assertTrue(pdf.contains("account: [100201]") && pdf.contains("startperiod: 301") && pdf.contains("endperiod: 301"), pdf);
        String xml = Files.readString(find(out, "明细分类账_ORG01_BT01_2024-01_"), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<doctype>detailb</doctype>") && xml.contains("<subjno>1002.01</subjno><subj>Bank A</subj>"), xml);

        // The new-ledger parameter: one general ledger per first-level account with a balance.
        out = JobRun.task(variant("ledger-gl.json", "{aef_sysparam: [{key: 'support_gl_rpt_generalledger_new', value: 'true'}]}"), PARAMS);
        assertTask("3", null);
        assertEquals(List.of("100-201-301-1001", "100-201-301-1002"), keys(GL));
        assertEquals("1002", JobRun.row("aef_acelre", "billno", new QFilter("billtype", "=", GL),
                new QFilter("uniquekey", "=", "100-201-301-1002")).getString("billno"));
        xml = Files.readString(find(out, "总分类账_ORG01_BT01_2024-01.xml"), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<doctype>ledger</doctype>") && xml.contains("<subjno>1002</subjno><subj>Bank</subj>"), xml);
        pdf = text(find(out, "gl_rpt_generalledger_ORG01_BT01_2024-01_1002_000.pdf"));
        assertTrue(pdf.contains("account: [1002]"), pdf);
    }

    @Test
    void accountsComeFromTheBalanceServiceOrTheAccountTable() throws Exception {
        // skipBalanceQuery: every leaf account (subledger) and every first-level account (general ledger), with no
        // balance asked; a ledger period stays one batch whatever batchnum says; full names when asked.
        Path out = JobRun.task(variant("ledger-gl.json", "{aef_sysparam: [{key: 'skipBalanceQuery', value: 'true'},"
                + " {key: 'support_gl_rpt_generalledger_new', value: 'true'}, {key: 'batchnum', value: '1'},"
                + " {key: 'isarchivebyacctfullname', value: 'true'}]}"), PARAMS);
        assertTask("3", null);
        assertEquals(List.of("100-201-301-1001", "100-201-301-100201", "100-201-301-100202"), keys(SUB));
        assertEquals(List.of("100-201-301-1001", "100-201-301-1002"), keys(GL));
        assertEquals(2, JobRun.row("aef_task", "batchcount", new QFilter("id", "=", 5101L)).getInt("batchcount"));
        String xml = Files.readString(find(out, "明细分类账_ORG01_BT01_2024-01_"), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<subj>Bank_Bank B</subj>"), xml);

        // A general-ledger account level other than 1: the leaf accounts with a balance.
        JobRun.task(variant("ledger-gl.json", "{aef_sysparam: [{key: 'support_gl_rpt_generalledger_new', value: 'true'},"
                + " {key: 'generalledger_account_level', value: '2'}]}"), PARAMS);
        assertEquals(List.of("100-201-301-1001", "100-201-301-100201"), keys(GL));

        // The balance query needs the book type's number: without it the task fails and nothing is archived.
        out = JobRun.task(variant("ledger-gl.json", "{bd_accountbookstype: []}"), PARAMS);
        DynamicObject task = JobRun.row("aef_task", "taskstatus,error", new QFilter("id", "=", 5101L));
        String error = task.getString("error");
        assertEquals("4", task.getString("taskstatus"));
        assertTrue(error.contains("基础资料查询返回null") && error.contains("bookTypeObj=null"), error);
        assertEquals(List.of(), keys(GL));
        assertEquals(List.of(), files(out));
    }

    @Test
    void archivedPeriodsAndAccountsAreSkipped() throws Exception {
        // The general ledger of the period and one subledger account are archived: only the other account runs.
        Path out = JobRun.task(variant("ledger-gl.json", "{aef_acelre: ["
                + "{billtype: 'gl_rpt_generalledger', org: 100, type: '1', uniquekey: '100-201-301'},"
                + "{billtype: 'gl_rpt_subledger', org: 100, type: '1', uniquekey: '100-201-301-1001'}]}"), PARAMS);
        assertTask("3", null);
        assertEquals(1, JobRun.row("aef_task", "batchcount", new QFilter("id", "=", 5101L)).getInt("batchcount"));
        assertEquals(List.of("100-201-301-1001", "100-201-301-100201"), keys(SUB));
        assertEquals(List.of("gl_rpt_subledger_ORG01_BT01_2024-01_1002.01_000.pdf", "明细分类账_ORG01_BT01_2024-01_{batch}.xml"),
                files(out));

        // A subledger archived for the whole period (the three-part key) leaves no account: nothing to archive.
        out = JobRun.task(variant("ledger-gl.json", "{aef_acelre: ["
                + "{billtype: 'gl_rpt_generalledger', org: 100, type: '1', uniquekey: '100-201-301'},"
                + "{billtype: 'gl_rpt_subledger', org: 100, type: '1', uniquekey: '100-201-301'}]}"), PARAMS);
        assertTask("4", "暂无需要归档的数据。");
        assertEquals(List.of(), files(out));
    }

    @Test
    void reArchiveRevivesReversedRecordsAndDropsThePeriodRecord() throws Exception {
        JobRun.task(variant("ledger-gl.json", "{aef_acelre: ["
                + "{id: 801, billtype: 'gl_rpt_subledger', org: 100, type: '2', uniquekey: '100-201-301', batchcode: 'old'},"
                + "{id: 802, billtype: 'gl_rpt_subledger', org: 100, type: '2', uniquekey: '100-201-301-1001', batchcode: 'old'},"
                + "{id: 803, billtype: 'gl_rpt_subledger', org: 100, type: '2', uniquekey: '100-201-301-100201', batchcode: 'old'},"
                + "{id: 804, billtype: 'gl_rpt_generalledger', org: 100, type: '2', uniquekey: '100-201-301', batchcode: 'old'}]}"),
                PARAMS);
        assertTask("3", null);
        List<String> records = new ArrayList<>();
        for (DynamicObject row : JobRun.rows("aef_acelre", "id,type,batchcode")) {
            records.add(row.getLong("id") + ":" + row.getString("type") + ":" + "old".equals(row.getString("batchcode")));
        }
        records.sort(null);
        assertEquals(List.of("802:1:false", "803:1:false", "804:1:false"), records);
    }

    /** Upload way 4 handler (system parameter ext_handleimpl_path): the repository's own, refusing the general
     *  ledger's description with a business error that names the period (301) as the failed id. */
    public static class RefusesTheGeneralLedger extends FPYDocumentServerHandler {
        @Override
        public FileUploadItem generateDescriptFile(ArchiveContext context, ContextData data, DescriptType type) {
            if (GL.equals(context.getBillType())) {
                throw new KDBizException(new ErrorCode("refused", "period 301 refused"),
                        Map.of("errorId", "301", "errorBillidOrUniquekey", "100-201-301", "errorMessage", "period 301 refused"));
            }
            return super.generateDescriptFile(context, data, type);
        }
    }

    @Test
    void aDescriptionRefusedForThePeriodFailsItsBatchWithTheHandlersError() throws Exception {
        // The way-4 row comes first; the way-3 row behind it has the launcher start the repository.
        JobRun.task(variant("ledger-gl.json", "{aef_sysparam: [{key: 'ext_handleimpl_path', value: '"
                + RefusesTheGeneralLedger.class.getName() + "'}], aef_serviceconfig: [{id: 2, uploadway: '4', serviceip: '127.0.0.1',"
                + " serviceport: '28401'}, {id: 1, uploadway: '3', serviceip: '127.0.0.1', serviceport: '28401'}]}"), PARAMS);
        // The general ledger's batch fails with the handler's message, not a failure of the unit's own; the
        // subledgers' batch is archived.
        assertEquals(List.of("3 ", "4 period 301 refused"), ReportFormArchiveTest.entries("aef_task", 5101, "entry"));
        assertEquals(List.of("100-201-301-1001", "100-201-301-100201"), keys(SUB));
    }

    private static void assertTask(String status, String error) {
        DynamicObject task = JobRun.row("aef_task", "taskstatus,error", new QFilter("id", "=", 5101L));
        assertEquals(status, task.getString("taskstatus"), task.getString("error"));
        if (error == null) {
            assertTrue(task.getString("error") == null || task.getString("error").isEmpty(), task.getString("error"));
        } else {
            assertEquals(error, task.getString("error"));
        }
    }

    /** Unique keys of the archived (type 1) records of a bill type, sorted. */
    static List<String> keys(String billType) {
        List<String> keys = new ArrayList<>();
        for (DynamicObject row : JobRun.rows("aef_acelre", "uniquekey", new QFilter("billtype", "=", billType),
                new QFilter("type", "=", "1"))) {
            keys.add(row.getString("uniquekey"));
        }
        keys.sort(null);
        return keys;
    }

    /** Names of the files the repository received, the batch code in a name written {batch}; pdf first, sorted. */
    static List<String> files(Path out) throws Exception {
        List<String> names = new ArrayList<>();
        Path repository = out.resolve("repository");
        if (Files.isDirectory(repository)) {
            try (Stream<Path> walk = Files.walk(repository)) {
                walk.filter(p -> p.getNameCount() == repository.getNameCount() + 2)
                        .forEach(p -> names.add(p.getFileName().toString().replace(p.getParent().getFileName().toString(), "{batch}")));
            }
        }
        names.sort((a, b) -> a.endsWith(".pdf") != b.endsWith(".pdf") ? (a.endsWith(".pdf") ? -1 : 1) : a.compareTo(b));
        return names;
    }

    static Path find(Path out, String namePrefix) throws Exception {
        try (Stream<Path> walk = Files.walk(out.resolve("repository"))) {
            return walk.filter(p -> p.getFileName().toString().startsWith(namePrefix)).findFirst().orElseThrow();
        }
    }

    static String text(Path pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(new File(pdf.toString()))) {
            return new PDFTextStripper().getText(doc);
        }
    }

    /** The data file with its top-level keys replaced or added from the JSON given. */
    static Path variant(String name, String replace) throws Exception {
        JSONObject data = JSON.parseObject(Files.readString(JobRun.data(name), StandardCharsets.UTF_8), Feature.OrderedField);
        data.putAll(JSON.parseObject(replace, Feature.OrderedField));
        Path file = Files.createTempFile("aef-" + name.replace(".json", ""), ".json");
        Files.writeString(file, data.toJSONString(), StandardCharsets.UTF_8);
        return file;
    }
}
