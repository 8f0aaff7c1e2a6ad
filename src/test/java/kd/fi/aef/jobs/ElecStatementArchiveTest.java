/*
 * Job 5: bank e-statements (bei_elecstatement) with their receipts' files and XBRL, archived by ArchiveExceTask to
 * the archive repository (upload way 3). Data: jobs/estatement-task.json (org 100, January 2024: statement 9101 with
 * two receipt files and two lines, 9102 without receipt, 9103 of another bill type, 9104 with one file; the receipts
 * come from the ticket service named by aef_billconfig), task 5002.
 */
package kd.fi.aef.jobs;

import static kd.fi.aef.jobs.BillArchiveTest.batches;
import static kd.fi.aef.jobs.BillArchiveTest.batchesOf;
import static kd.fi.aef.jobs.BillArchiveTest.entryRow;
import static kd.fi.aef.jobs.BillArchiveTest.read;
import static kd.fi.aef.jobs.BillArchiveTest.record;
import static kd.fi.aef.jobs.BillArchiveTest.task;
import static kd.fi.aef.jobs.BillArchiveTest.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.fi.aef.JobRun;

/**
 * The tests run task 5002 on jobs/estatement-task.json, either as it stands or through variant
 * overrides. They then check the batches written under the returned out folder and the store rows,
 * using helpers shared with BillArchiveTest.
 */
class ElecStatementArchiveTest {

    /**
     * Every test uses the same task id, entity and page, so only the data decides what gets
     * archived.
     */
    private static final String PARAMS = "{\"taskId\": 5002, \"taskEntityName\": \"aef_task\", \"pageId\": \"p1\"}";
    private static final String TYPE = "bei_elecstatement";
    /**
     * This is the description XML's name in every batch: "{batch}" is part of the literal name and
     * is not filled in here, so the per-bill loop of the second test reuses it unchanged.
     */
    private static final String DESC = "Org One2024-01单据{batch}.xml";

    @Test
    void statementsWithTheirReceiptFilesAndXbrl() throws Exception {
        Path out = JobRun.task(JobRun.data("estatement-task.json"), PARAMS);
        assertEquals("3 1 ", task(5002));
        // The expected map keys each batch by its first bill: 9101 and 9104 share one batch, while
        // 9102 (no receipt) and 9103 (another bill type) are absent.
        assertEquals("{9101=[9101, 9104]}", batchesOf(TYPE).toString());
        // The batch code on 9101's archive record is the key into the file lists that batches(out)
        // returns.
        String batch = record(9101).getString("batchcode");
        // The expected list is in name order: two XBRL files named <bill id>_bkrs_<seqNo>.xml, the
        // description, then s1.ofd and s1.pdf from 9101 and s4.pdf from 9104.
        assertEquals(List.of("9101_bkrs_S001.xml", "9104_bkrs_S004.xml", DESC, "s1.ofd", "s1.pdf", "s4.pdf"), batches(out).get(batch));
        assertEquals("statement 1 ofd", read(out, batch, "s1.ofd"));
        String xbrl = read(out, batch, "9101_bkrs_S001.xml");
        assertTrue(xbrl.contains("<bkrs><seqNo>S001</seqNo>") && xbrl.contains("<accountbal>500.00</accountbal>"), xbrl);
        String xml = read(out, batch, DESC);
        // The header of 9101 counts its two lines as one debit of 100 and one credit of 200.
        assertTrue(xml.contains("<doctype>elecstatement</doctype>") && xml.contains("<billid>9101</billid><accountdate>2024-01"
                + "</accountdate><tradetype>全部</tradetype><period>2024-01</period><accountname>Main account</accountname>"
                + "<accountno>6222001</accountno><currency>CNY</currency><debitamount>100</debitamount><creditamount>200"
                + "</creditamount><debitnum>1</debitnum><creditnum>1</creditnum>"), xml);
        // Each statement line becomes a <jeline> with its own tradetype (0 here), separate from
        // the header's tradetype.
        assertTrue(xml.contains("<jeline><accounttime>2024-01-05 00:00:00</accounttime><tradetype>0</tradetype><amount>100"
                + "</amount><accountbalance>400</accountbalance><oppositeaccount>6222999</oppositeaccount>"), xml);
        // In the file list, 9101's receipts come pdf before ofd and then its XBRL; each receipt's
        // name equals its srcname.
        assertTrue(xml.contains("<file-list><file><name><![CDATA[s1.pdf]]></name><srcname><![CDATA[s1.pdf]]></srcname></file>"
                + "<file><name><![CDATA[s1.ofd]]></name><srcname><![CDATA[s1.ofd]]></srcname></file><file><name><![CDATA["
                + "9101_bkrs_S001.xml]]></name>"), xml);
        assertTrue(!xml.contains("<billid>9103</billid>") && xml.contains("<billid>9104</billid>"), xml);
        // The e-voucher application hears that both statements are archived.
        assertEquals(List.of(1L, 2L), JobRun.rows("standin_evoucher", "id", new QFilter("isarchive", "=", true)).stream()
                .map(r -> r.getLong("id")).sorted().collect(Collectors.toList()));
    }

    @Test
    void batchesRunTogetherEachWithItsOwnReceipts() throws Exception {
        // Setting batchnum to 1 and giving 9101, 9102 and 9104 one ticket each, each with its own
        // pdf and seqNo, lets 9102 join and puts every statement in its own batch.
        Path out = JobRun.task(variant("estatement-task.json", "{aef_sysparam: [{key: 'batchnum', value: '1'}],"
                + " standin_billticket: [{billtype: 'bei_elecstatement', billid: 9101, json: {url: 'bkrs/s1.pdf', seqNo: 'S001'}},"
                + " {billtype: 'bei_elecstatement', billid: 9102, json: {url: 'bkrs/s2.pdf', seqNo: 'S002'}},"
                + " {billtype: 'bei_elecstatement', billid: 9104, json: {url: 'bkrs/s4.pdf', seqNo: 'S004'}}]}"), PARAMS);
        assertEquals("3 3 ", task(5002));
        assertEquals("{9101=[9101], 9102=[9102], 9104=[9104]}", batchesOf(TYPE).toString());
        Map<String, List<String>> batches = batches(out);
        // For n = 1, 2 and 4, bill 910n's batch must hold only 910n_bkrs_S00n.xml, the description
        // and sn.pdf.
        for (int n : new int[] {1, 2, 4}) {
            String batch = record(9100 + n).getString("batchcode");
            assertEquals(List.of("910" + n + "_bkrs_S00" + n + ".xml", DESC, "s" + n + ".pdf"), batches.get(batch));
            String xml = read(out, batch, DESC);
            assertEquals(3, xml.split("<file>").length, xml);
            assertTrue(xml.contains("<file><name><![CDATA[s" + n + ".pdf]]></name>"), xml);
        }
    }

    @Test
    void aReceiptFileTheFileServiceLacksFailsTheBatch() throws Exception {
        // The $files override lists only s1.pdf and s4.pdf, so the s1.ofd named by 9101's tickets
        // cannot be fetched.
        JobRun.task(variant("estatement-task.json", "{$files: {'bkrs/s1.pdf': 'statement 1 pdf', 'bkrs/s4.pdf': 'statement 4 pdf'}}"),
                PARAMS);
        assertEquals("4 1 ", task(5002));
        // Because 9101 and 9104 share a batch, 9104 is not recorded either, although its file
        // exists.
        assertEquals("{}", batchesOf(TYPE).toString());
        String error = entryRow(5002, "4").getString("entryerror");
        assertTrue(error.startsWith("电子对账单获取电子对账单文件失败，原因为“java.io.IOException: no attachment file at bkrs/s1.ofd"), error);
        // In contrast with the two flagged in the first test, no e-voucher row is marked archived
        // after the failure.
        assertEquals(0, JobRun.rows("standin_evoucher", "id", new QFilter("isarchive", "=", true)).size());
    }
}
