/*
 * Reversing archived records (the "reverse" operation on aef_acelre, aef_acelre_rpt and aef_acelre_tax) after an
 * archive task sent them to the archive repository (upload way 3), and the rules it rests on: how SplitDataUtil
 * groups the records, how ReversalUtils marks them, and how the operation result takes the repository's answers in
 * both archivetoxinghan modes (false: a description marked delete is uploaded; true: a /reverse request is sent).
 */
package kd.fi.aef.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.aef.JobRun;
import kd.fi.aef.common.util.SplitDataUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.common.ReversalUtils;
import standin.ArchiveRepositoryServer;
import standin.Store;

/**
 * Reverses archived bill, report and tax records through the reverse operation and checks the
 * helpers underneath it. The end-to-end tests first run an archive task with JobRun.task, which
 * fills the store and the repository folder. They then reverse chosen record ids, either through
 * JobRun.op or in this process through OperationServiceHelper, and read back each record's type,
 * reason and batch code and which repository files remain. The lower-level tests load
 * reverse-records.json straight into the Store and call SplitDataUtil and ReversalUtils directly.
 * After any aef_sysparam row changes, setParam and load remove that key from SysParamConfig, so
 * the next read does not return the previous value.
 */
class ReverseArchiveTest {

    /**
     * Operation parameter for JobRun.op; the tests later read its "wrong bill" text back from the
     * reason field, and reverse() passes the same text as an option variable.
     */
    private static final String REASON = "{\"reason\":\"wrong bill\"}";
    /**
     * Task 5001 of reverse-bill.json, which archives bills 9001 and 9002 into one batch and bill
     * 9003 into another.
     */
    private static final String BILL_TASK = "{\"taskId\":5001,\"taskEntityName\":\"aef_task\",\"pageId\":\"p1\"}";

    @Test
    void archivedBillsAreReversedThroughTheOperation() {
        Path out = JobRun.task(JobRun.data("reverse-bill.json"), BILL_TASK);
        long r1 = recordOf(9001L);
        long r3 = recordOf(9003L);
        // Both batch codes are captured before reversing, because the reversal writes a new batch
        // code and these are the only way to find the archive-time folders.
        String jan = batchOf(r1);
        String feb = batchOf(r3);
        // Confirms the file exists first, so the later assertFalse proves the reversal deleted it.
        assertTrue(Files.exists(out.resolve("repository").resolve(jan).resolve("ap_finapbill_9001.pdf")));

        // Only r1 and r3 are reversed; bill 9002 shares r1's January batch and must survive.
        JobRun.op(out.resolve("store.json"), out, "aef_acelre", "reverse", REASON, r1, r3);

        for (long id : new long[]{r1, r3}) {
            DynamicObject record = JobRun.row("aef_acelre", "type,reason,batchcode", new QFilter("id", "=", id));
            assertEquals("2", record.getString("type"));
            assertEquals("wrong bill", record.getString("reason"));
            // The reversal gives each record a batch code different from the one it was archived
            // under.
            assertNotEquals(id == r1 ? jan : feb, record.getString("batchcode"));
        }
        // Record 7004 is addressed by its record id; recordOf only covers bills with records
        // created by this task.
        assertEquals("1", type(recordOf(9002L)));
        assertEquals("1", type(7004L));
        Path repository = out.resolve("repository");
        assertFalse(Files.exists(repository.resolve(jan).resolve("ap_finapbill_9001.pdf")));
        assertTrue(Files.exists(repository.resolve(jan).resolve("ap_finapbill_9002.pdf")));
        // After the reversal of 9003, the February batch folder is gone as a whole, not just
        // emptied.
        assertFalse(Files.exists(repository.resolve(feb)));
    }

    /**
     * Record 7004 (bill 9004) is put into the January batch although the repository never received its bill. With
     * the repository down every record fails with the connection message; with it up, archivetoxinghan false has the
     * whole January description refused (its records fail, February's is reversed), and true fails bill 9004 only.
     */
    @Test
    void repositoryAnswersFailOnlyTheirRecords() {
        Path out = JobRun.task(JobRun.data("reverse-bill.json"), BILL_TASK);
        long r1 = recordOf(9001L);
        long r3 = recordOf(9003L);
        String jan = batchOf(r1);
        String feb = batchOf(r3);
        // Moving record 7004 into the January batch groups it with r1 for the reversal, although
        // its bill file was never uploaded.
        DynamicObject[] lost = BusinessDataServiceHelper.load("aef_acelre", "batchcode", new QFilter[]{new QFilter("id", "=", 7004L)});
        lost[0].set("batchcode", jan);
        SaveServiceHelper.save(lost);

        // True sends a /reverse request, and no repository is listening yet, so every record fails
        // with a refused connection.
        setParam("archivetoxinghan", "true");
        OperationResult down = reverse("aef_acelre", r1, r3, 7004L);
        // Each expected error is the bill type name plus the bill number followed by this suffix,
        // for example "财务应付单AP-0001" + refused.
        String refused = "：连接归档服务器http://127.0.0.1:28601/reverse失败，原因为“Connection refused”。";
        assertFalse(down.isSuccess());
        assertTrue(down.getSuccessPkIds().isEmpty());
        assertEquals(Map.of(r1, "财务应付单AP-0001" + refused, r3, "财务应付单AP-0003" + refused, 7004L, "财务应付单AP-0004" + refused), errors(down));
        // A failed reversal leaves the record archived (type 1).
        assertEquals("1", type(r1));

        Path repository = out.resolve("repository");
        // Serves the task's repository folder on the port the refused message names; the finally
        // block stops it so the port is free for later tests.
        ArchiveRepositoryServer server = ArchiveRepositoryServer.start("127.0.0.1", 28601, repository);
        try {
            setParam("archivetoxinghan", "false");
            // False uploads one delete-marked description per batch; January's lists bill 9004,
            // which the repository does not hold, so r1 and 7004 both fail while February's r3
            // succeeds.
            OperationResult whole = reverse("aef_acelre", r1, r3, 7004L);
            assertEquals(List.of(r3), whole.getSuccessPkIds());
            assertEquals(Map.of(r1, "反归档失败，详见日志。", 7004L, "反归档失败，详见日志。"), errors(whole));
            assertEquals("2", type(r3));
            assertEquals("1", type(r1));
            assertFalse(Files.exists(repository.resolve(feb)));
            // A refused description deletes nothing from its batch folder.
            assertTrue(Files.exists(repository.resolve(jan).resolve("ap_finapbill_9001.pdf")));

            setParam("archivetoxinghan", "true");
            // In /reverse mode each bill is answered separately: r1 now succeeds and only 7004
            // fails.
            OperationResult one = reverse("aef_acelre", r1, 7004L);
            assertEquals(List.of(r1), one.getSuccessPkIds());
            // The refused bill is reported by its bill type and number, with the repository's reason.
            assertEquals(Set.of(7004L), errors(one).keySet());
            assertTrue(errors(one).get(7004L).startsWith("财务应付单AP-0004："), errors(one).toString());
            assertEquals("2", type(r1));
            assertEquals("1", type(7004L));
            assertFalse(Files.exists(repository.resolve(jan).resolve("ap_finapbill_9001.pdf")));
            // Bill 9002 was never asked for, so its file stays even though r1 in the same folder
            // was reversed.
            assertTrue(Files.exists(repository.resolve(jan).resolve("ap_finapbill_9002.pdf")));
        } finally {
            server.stop();
        }
    }

    /**
     * archivetoxinghan true. Record 7803 (report 803) shares org 300 and the period with report 801 but was never
     * received: 801 and 802 are reversed, 7803 stays archived.
     */
    @Test
    void reportRecordsBesideARefusedReportAreReversed() throws IOException {
        // Task 5201 of reverse-rpt.json archives reports 801 and 802; record 7803 exists in the
        // data without an uploaded report.
        Path out = JobRun.task(JobRun.data("reverse-rpt.json"), "{\"taskId\":5201,\"taskEntityName\":\"aef_task_rpt\",\"pageId\":\"p1\"}");
        long r801 = JobRun.row("aef_acelre_rpt", "id", new QFilter("billid", "=", 801L)).getLong("id");
        long r802 = JobRun.row("aef_acelre_rpt", "id", new QFilter("billid", "=", 802L)).getLong("id");

        // 7803 is passed along with the two archived reports, so the refusal for it must not drag
        // down 801 and 802.
        JobRun.op(out.resolve("store.json"), out, "aef_acelre_rpt", "reverse", REASON, r801, r802, 7803L);

        Map<Long, String> types = JobRun.rows("aef_acelre_rpt", "id,type").stream()
                .collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getString("type")));
        assertEquals(Map.of(r801, "2", r802, "2", 7803L, "1"), types);
        assertEquals("wrong bill", JobRun.row("aef_acelre_rpt", "reason", new QFilter("id", "=", r801)).getString("reason"));
        // No PDF remains anywhere under the repository, so both reversed reports' files were
        // removed.
        try (Stream<Path> files = Files.walk(out.resolve("repository"))) {
            assertEquals(List.of(), files.filter(f -> f.toString().endsWith(".pdf")).collect(Collectors.toList()));
        }
    }

    @Test
    void taxRecordsAreReversedPerBatch() {
        Path out = JobRun.task(JobRun.data("reverse-tax.json"), "{\"taskId\":5101,\"taskEntityName\":\"aef_task_tax\",\"pageId\":\"p1\"}");
        Function<Long, DynamicObject> record = billId -> JobRun.row("aef_acelre_tax", "id,type,batchcode", new QFilter("billid", "=", billId));
        // Bills 9101 and 9102 share this batch; 9103's batch is not looked up.
        String jan = record.apply(9101L).getString("batchcode");

        JobRun.op(out.resolve("store.json"), out, "aef_acelre_tax", "reverse", REASON,
                record.apply(9101L).getLong("id"), record.apply(9103L).getLong("id"));

        assertEquals("2", record.apply(9101L).getString("type"));
        assertEquals("2", record.apply(9103L).getString("type"));
        assertEquals("1", record.apply(9102L).getString("type"));
        // Only the reversed bill's file leaves the shared January folder; 9102's stays beside it.
        assertFalse(Files.exists(out.resolve("repository").resolve(jan).resolve("ap_invoice_9101.pdf")));
        assertTrue(Files.exists(out.resolve("repository").resolve(jan).resolve("ap_invoice_9102.pdf")));
    }

    @Test
    void splitReverseGroupsRecords() {
        // No task runs here; the record ids 1–10, 21–23 and 31–35 used below come from this file.
        load("reverse-records.json");

        // Each SchemeEntry carries a map from bill id, voucher id or uniquekey to record id; the
        // expected key sets show records 1 and 2 grouped together and 3 and 4 each alone.
        Map<Map<String, Long>, SchemeEntry> filing = byReverseKeys(SplitDataUtil.splitReverseFilingData(
                List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L), OperateOption.create()));
        assertEquals(Set.of(Map.of("9001", 1L, "9002", 2L), Map.of("9003", 3L), Map.of("9004", 4L),
                Map.of("1001", 5L, "1002", 6L), Map.of("1003", 7L),
                Map.of("100-10-30-71", 8L, "100-10-30-72", 9L), Map.of("100-10-30", 10L)), filing.keySet());
        SchemeEntry b1 = filing.get(Map.of("9001", 1L, "9002", 2L));
        assertEquals(List.of("B1", "true", "false", "bizdate"), List.of(b1.getBatchcode(), b1.getArchieveAttach(), b1.getArchieveProcessAttach(), b1.getDateField()));
        SchemeEntry b2 = filing.get(Map.of("9003", 3L));
        // Record 3 sits in a separate group from 1 and 2, and its attachment flags are reversed
        // relative to theirs.
        assertEquals(List.of("false", "true"), List.of(b2.getArchieveAttach(), b2.getArchieveProcessAttach()));
        assertEquals(200L, filing.get(Map.of("9004", 4L)).getOrgId());
        SchemeEntry vouchers = filing.get(Map.of("1001", 5L, "1002", 6L));
        // Vouchers 1001 and 1002 share book type 10 and period 30, while 1003 (period 31) forms
        // its own group.
        assertEquals(List.of(10L, 30L), List.of(vouchers.getBookTypeId(), vouchers.getPeriodId()));
        assertEquals(31L, filing.get(Map.of("1003", 7L)).getPeriodId());
        // Records 8 and 9 share the prefix 100-10-30, and their groups' archiverange is a
        // base64-serialized list of the trailing account parts 71 and 72.
        List<String> accounts = SerializationUtils.deSerializeFromBase64(filing.get(Map.of("100-10-30-71", 8L, "100-10-30-72", 9L)).getArchiverange());
        assertEquals(Set.of("71", "72"), new HashSet<>(accounts));

        Map<Map<String, Long>, SchemeEntry> rpt = byReverseKeys(SplitDataUtil.splitReverseRpt(List.of(21L, 22L, 23L)));
        assertEquals(Set.of(Map.of("801", 21L, "802", 22L), Map.of("803", 23L)), rpt.keySet());
        SchemeEntry january = rpt.get(Map.of("801", 21L, "802", 22L));
        // Reports 801 and 802 share one January group although their orgs differ (300, 301);
        // archiverange maps each org_period to that org's uniquekey and file name.
        assertEquals(Map.of("300_700", Map.of("300_400_801_60", "300_400_801_60.pdf"), "301_700", Map.of("301_400_802_60", "301_400_802_60.pdf")),
                JSON.parseObject(january.getArchiverange()));
        // bcmperiod is a base64-serialized map from period id to period name.
        assertEquals(Map.of(700L, "1月"), SerializationUtils.deSerializeFromBase64(january.getBcmperiod()));
        assertEquals(List.of("aef_rpt", "MRpt", "2024-01"), List.of(january.getBillType(), january.getBcmsceneType(), january.getFilingPeriod()));
        assertEquals("2024-02", rpt.get(Map.of("803", 23L)).getFilingPeriod());

        Map<Map<String, Long>, SchemeEntry> tax = byReverseKeys(SplitDataUtil.splitReverseTax(List.of(31L, 32L, 33L, 34L, 35L)));
        // Tax bills 9101 and 9102 group together, 9103 stands alone, and declaration records 34
        // and 35 are keyed by their declaration ids 51 and 52.
        assertEquals(Set.of(Map.of("9101", 31L, "9102", 32L), Map.of("9103", 33L), Map.of("51", 34L, "52", 35L)), tax.keySet());
        SchemeEntry bills = tax.get(Map.of("9101", 31L, "9102", 32L));
        assertEquals(List.of("TB1", "bizdate", "[]", "{\"taxarchivedata\":\"bill\"}"),
                List.of(bills.getBatchcode(), bills.getDateField(), bills.getArchiverange(), bills.getArchiverangeReport()));
        SchemeEntry declarations = tax.get(Map.of("51", 34L, "52", 35L));
        // Declaration groups carry no date field; their archiverange is a JSON array of rows whose
        // id values are 51 and 52.
        assertNull(declarations.getDateField());
        assertEquals(Set.of(51, 52), JSON.parseArray(declarations.getArchiverange()).stream()
                .map(row -> ((Map<?, ?>) row).get("id")).collect(Collectors.toSet()));
    }

    @Test
    void reversalUtilsMarksOnlyTheMatchingRecords() {
        load("reverse-records.json");

        // Matches by bill id 9001 and bill type ap_finapbill in aef_acelre; only record 1 is
        // marked, with status 2, an emptied callbackstatus and filingid left at 1.
        ReversalUtils.updateRecordToReserve("T", Set.of(9001L), "ap_finapbill", "why", "RB", "aef_acelre");
        DynamicObject bill = JobRun.row("aef_acelre", "type,reason,batchcode,status,callbackstatus,filingid", new QFilter("id", "=", 1L));
        assertEquals(List.of("2", "why", "RB", "2", "", 1L), List.of(bill.getString("type"), bill.getString("reason"),
                bill.getString("batchcode"), bill.getString("status"), bill.getString("callbackstatus"), bill.getLong("filingid")));
        assertEquals("1", type(11L));
        assertEquals("1", type(2L));

        // The same call against aef_acelre_tax marks 9101's record 31 and leaves 32 alone.
        ReversalUtils.updateRecordToReserve("T", Set.of(9101L), "ap_invoice", "why", "RB", "aef_acelre_tax");
        assertEquals("2", JobRun.row("aef_acelre_tax", "type", new QFilter("id", "=", 31L)).getString("type"));
        assertEquals("1", JobRun.row("aef_acelre_tax", "type", new QFilter("id", "=", 32L)).getString("type"));

        // Marks report records by uniquekey: "300_400_801_60" hits only record 21.
        ReversalUtils.updateRptrecords("T", List.of(), List.of("300_400_801_60"), "why");
        assertEquals(Map.of(21L, "2", 22L, "1", 23L, "1"), JobRun.rows("aef_acelre_rpt", "id,type").stream()
                .collect(Collectors.toMap(row -> row.getLong("id"), row -> row.getString("type"))));

        // Ledger records in aef_acelre are matched by uniquekey, so record 9 with sibling key
        // ...-72 stays at type 1.
        ReversalUtils.updateRptRecordToReserve("T", List.of("100-10-30-71"), "gl_rpt_subledger", "why", "RB");
        DynamicObject ledger = JobRun.row("aef_acelre", "type,batchcode,status", new QFilter("id", "=", 8L));
        assertEquals(List.of("2", "RB", "2"), List.of(ledger.getString("type"), ledger.getString("batchcode"), ledger.getString("status")));
        assertEquals("1", type(9L));
    }

    private static long recordOf(long billId) {
        // The bill type filter is also needed, because bill ids alone are not used as the key
        // here.
        return JobRun.row("aef_acelre", "id", new QFilter("billid", "=", billId), new QFilter("billtype", "=", "ap_finapbill")).getLong("id");
    }

    private static String batchOf(long recordId) {
        return JobRun.row("aef_acelre", "batchcode", new QFilter("id", "=", recordId)).getString("batchcode");
    }

    /**
     * Reads aef_acelre only; report and tax records are queried inline.
     */
    private static String type(long recordId) {
        return JobRun.row("aef_acelre", "type", new QFilter("id", "=", recordId)).getString("type");
    }

    /** Runs the registered reverse operation in this process, on the store the last run left. */
    private static OperationResult reverse(String entity, Object... pks) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("reason", "wrong bill");
        return OperationServiceHelper.executeOperate("reverse", entity, pks, option);
    }

    /**
     * Keyed by primary key; if a record had several errors, the last one overwrites the others.
     */
    private static Map<Object, String> errors(OperationResult result) {
        Map<Object, String> errors = new HashMap<>();
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            errors.put(error.getPkValue(), error.getMessage());
        }
        return errors;
    }

    private static void setParam(String key, String value) {
        // Expects the key's row to exist in aef_sysparam; rows[0] fails otherwise.
        DynamicObject[] rows = BusinessDataServiceHelper.load("aef_sysparam", "key,value", new QFilter[]{new QFilter("key", "=", key)});
        rows[0].set("value", value);
        SaveServiceHelper.save(rows);
        SysParamConfig.remove(key);
    }

    /** Loads a data file as the store, dropping the module's cached system parameters of the old and new one. */
    private static void load(String name) {
        // Clearing before and after the load covers keys present only in the old store and keys
        // present only in the new one.
        JobRun.rows("aef_sysparam", "key").forEach(row -> SysParamConfig.remove(row.getString("key")));
        Store.get().load(JobRun.data(name));
        JobRun.rows("aef_sysparam", "key").forEach(row -> SysParamConfig.remove(row.getString("key")));
    }

    private static Map<Map<String, Long>, SchemeEntry> byReverseKeys(List<SchemeEntry> entries) {
        // Collectors.toMap throws IllegalStateException if two groups have equal key maps, so
        // duplicate groups fail the test; map equality lets lookups use Map.of.
        return entries.stream().collect(Collectors.toMap(entry -> new HashMap<>(entry.getReverseBillidOrUniquekeys()), entry -> entry));
    }
}
