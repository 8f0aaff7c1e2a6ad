/*
 * Job 10: tax documents (aef_task_tax), archived by ArchiveExceTask to the archive repository (upload way 3), in both
 * modes of the scheme's range: "bill" prints the tax bills (scheme 2201, payable bills 9001 audited and 9002 not),
 * "tccit" uploads the declaration files the tax service answers (scheme 2202, template type T01).
 * jobs/tax-task.json: org 100 with declarations 7001 (2024-01), 7002 (2024-02) and 7003 (2024-01, template T02);
 * org 101 with 7011 archived (record 41, type 1) and 7012 reversed (record 42, type 2), both 2024-01.
 * Tasks: 5201 bill January, 5202 tccit January-February, 5203 tccit org 101 January, 5204 tccit March.
 */
package kd.fi.aef.jobs;

import static kd.fi.aef.jobs.ReportFormArchiveTest.batch;
import static kd.fi.aef.jobs.ReportFormArchiveTest.entries;
import static kd.fi.aef.jobs.ReportFormArchiveTest.fields;
import static kd.fi.aef.jobs.ReportFormArchiveTest.files;
import static kd.fi.aef.jobs.ReportFormArchiveTest.ids;
import static kd.fi.aef.jobs.ReportFormArchiveTest.params;
import static kd.fi.aef.jobs.ReportFormArchiveTest.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.fi.aef.JobRun;

class TaxArchiveTest {

    private static final Path DATA = JobRun.data("tax-task.json");
    private static final String TASK = "aef_task_tax";
    private static final String RECORD = "aef_acelre_tax";

    @Test
    void billMode() throws Exception {
        Path out = JobRun.task(DATA, params(TASK, 5201));
        assertEquals(List.of("3"), entries(TASK, 5201, "taskstatus"));
        String batch = batch(out);
        assertEquals(List.of("Company_2024-01_税务单据{batch}.xml", "ap_finapbill_9001.pdf"), files(out));
        String xml = read(out, "Company_2024-01_税务单据" + batch + ".xml");
        assertTrue(xml.contains("<doctype>taxReport</doctype>") && xml.contains("<groupname>Tax group</groupname>")
                && xml.contains("<billid>ap_finapbill_9001</billid>") && xml.contains("<voucherorgnumber>ORG01</voucherorgnumber>")
                && xml.contains("<srcname><![CDATA[9001_财务应付单_ORG01_AP-0001.pdf]]></srcname>") && !xml.contains("9002"), xml);
        String names = "billid,billno,type,taxarchivedata,group,filingperiod,batchcode";
        assertEquals(List.of("9001 AP-0001 1 bill 60 2024-01 " + batch),
                JobRun.rows(RECORD, names, new QFilter("billtype", "=", "ap_finapbill")).stream().map(r -> fields(r, names)).toList());
        assertEquals(List.of("3 main 1/1/0"), entries(TASK, 5201, "sub"));
    }

    @Test
    void billModeDescribesTheProcessAttachmentsItUploaded() throws Exception {
        // 9001 has an approval attachment (process attachments on): uploaded, and listed in the description.
        Path out = JobRun.task(ImageServerArchiveTest.variant("tax-task.json",
                "\"printtype\": 2,", "\"printtype\": 2, \"isneedprocessattachfile\": true,",
                "\"ap_finapbill\": [", "\"wf_approvalattachment\": [ { \"id\": 1, \"billtype\": \"ap_finapbill\", \"businesskey\": \"9001\","
                        + " \"attachmentid\": 8501 } ], \"bd_attachment\": [ { \"id\": 8501, \"name\": \"approval.txt\", \"type\": \"txt\","
                        + " \"url\": \"tax/wf-9001.txt\" } ], \"ap_finapbill\": [",
                "\"$files\": {", "\"$files\": { \"tax/wf-9001.txt\": \"approved\","), params(TASK, 5201));
        assertEquals(List.of("3"), entries(TASK, 5201, "taskstatus"));
        String batch = batch(out);
        assertEquals(List.of("9001_8501.txt", "Company_2024-01_税务单据{batch}.xml", "ap_finapbill_9001.pdf"), files(out));
        String xml = read(out, "Company_2024-01_税务单据" + batch + ".xml");
        assertTrue(xml.contains("<file><name><![CDATA[9001_8501.txt]]></name><srcname><![CDATA[approval.txt]]></srcname></file>"), xml);
    }

    @Test
    void tccitMode() throws Exception {
        // The service is asked for org 100, the task's dates and template T01: 7001 and 7002, one description per
        // period, each listing its own declaration.
        Path out = JobRun.task(DATA, params(TASK, 5202));
        assertEquals(List.of("3"), entries(TASK, 5202, "taskstatus"));
        String batch = batch(out);
        assertEquals(List.of("Company_2024-01_税务单据{batch}.xml", "Company_2024-02_税务单据{batch}.xml", "d01.pdf", "d02.pdf"),
                files(out));
        String jan = read(out, "Company_2024-01_税务单据" + batch + ".xml");
        assertTrue(jan.contains("<billid>tax_declare_7001</billid><period>2024-01</period>") && jan.contains("<taxcode>CIT</taxcode>")
                && jan.contains("<taxtimestart>2024-01-01</taxtimestart><taxtimeend>2024-01-31</taxtimeend>")
                && jan.contains("<name><![CDATA[d01.pdf]]></name>") && !jan.contains("7002"), jan);
        String feb = read(out, "Company_2024-02_税务单据" + batch + ".xml");
        assertTrue(feb.contains("<billid>tax_declare_7002</billid><period>2024-02</period>") && !feb.contains("7001"), feb);
        String names = "billid,billno,type,taxarchivedata,filingperiod,skssqq,skssqz,batchcode";
        assertEquals(List.of("7001 DEC-01 1 tccit 2024-01 2024-01-01 2024-01-31 " + batch, "7002 DEC-02 1 tccit 2024-02 2024-02-01 2024-02-29 " + batch),
                JobRun.rows(RECORD, names, new QFilter("org", "=", 100L)).stream().map(r -> fields(r, names)).sorted().toList());
        assertTrue(JobRun.row(RECORD, "otherdata_tag", new QFilter("billid", "=", 7001L)).getString("otherdata_tag")
                .contains("\"taxticcttype\":\"T01\""));
        assertEquals(List.of("3 main 2/2/0"), entries(TASK, 5202, "sub"));

        // A reverse of 7001 withdraws its file as well as its description; 7002 stays.
        JobRun.op(out.resolve("store.json"), out, RECORD, "reverse", "{\"reason\":\"wrong\"}",
                JobRun.row(RECORD, "id", new QFilter("billid", "=", 7001L)).getLong("id"));
        assertEquals("2", JobRun.row(RECORD, "type", new QFilter("billid", "=", 7001L)).getString("type"));
        assertEquals(List.of("Company_2024-02_税务单据{batch}.xml", "d02.pdf"), files(out));
    }

    @Test
    void tccitSkipsArchivedDeclarations() throws Exception {
        // 7011 is archived under this upload way, org and type: not uploaded, not described, its record kept. 7012
        // was reversed: uploaded again, and the period's one description lists it alone.
        Path out = JobRun.task(DATA, params(TASK, 5203));
        assertEquals(List.of("3"), entries(TASK, 5203, "taskstatus"));
        String batch = batch(out);
        assertEquals(List.of("Branch_2024-01_税务单据{batch}.xml", "d12.pdf"), files(out));
        String xml = read(out, "Branch_2024-01_税务单据" + batch + ".xml");
        assertTrue(xml.contains("<billid>tax_declare_7012</billid>") && !xml.contains("7011"), xml);
        assertEquals(List.of(41L, 42L), ids(RECORD));
        String names = "id,billid,type,batchcode";
        assertEquals("41 7011 1 OLD", fields(JobRun.row(RECORD, names, new QFilter("id", "=", 41L)), names));
        assertEquals("42 7012 1 " + batch, fields(JobRun.row(RECORD, names, new QFilter("id", "=", 42L)), names));
        assertEquals(List.of("3 main 2/1/0"), entries(TASK, 5203, "sub"));
    }

    @Test
    void noDeclarations() throws Exception {
        // The service has nothing for March: nothing is uploaded or recorded and the batch ends with no data.
        Path out = JobRun.task(DATA, params(TASK, 5204));
        assertEquals(List.of("4"), entries(TASK, 5204, "taskstatus"));
        assertEquals(List.of("4 暂无需要归档的数据。"), entries(TASK, 5204, "entry"));
        assertEquals(List.of(), files(out));
        assertEquals(List.of(41L, 42L), ids(RECORD));
    }
}
