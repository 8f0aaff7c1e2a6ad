/*
 * Job 9: consolidated report forms (aef_task_rpt), archived by ArchiveExceTask through the consolidated-report print
 * service to the archive repository (upload way 3). jobs/rpt-task.json: consolidated org 300 (BCM01), template 400,
 * scene 500 (MRpt), year 600 (2024年), periods 700-703 (1期-4期); one task per case: 5101 period 700 with
 * attachments, 5102 period 701 that has no report (the print service refuses: msg_0), 5103 period 702 whose
 * attachment is missing, 5104 period 700 without attachments, 5105 period 703 where report 830 was archived and
 * reversed (record 41, type 2) and report 831 is archived (record 42, type 1).
 */
package kd.fi.aef.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.aef.JobRun;

class ReportFormArchiveTest {

    private static final Path DATA = JobRun.data("rpt-task.json");
    private static final String RECORD = "id,uniquekey,billid,type,reason,batchcode,filingperiod";

    @Test
    void reportFormTask() throws Exception {
        Path out = JobRun.task(DATA, params("aef_task_rpt", 5101));
        assertEquals(List.of("3"), entries("aef_task_rpt", 5101, "taskstatus"));
        String batch = batch(out);
        assertEquals(List.of("300_400_800_1.pdf", "300_400_800_1_notes.txt", "300_400_800_1_{batch}合并报表.xml"), files(out));
        assertEquals("Notes to the balance sheet", read(out, "300_400_800_1_notes.txt"));
        String xml = read(out, "300_400_800_1_" + batch + "合并报表.xml");
        assertTrue(xml.contains("<billid>800</billid><voucherorgnumber>BCM01</voucherorgnumber>")
                && xml.contains("<reporttype>Balance sheet</reporttype><period>2024-01</period>")
                && xml.contains("<srcname><![CDATA[MRpt_BCM01_2024-01_Balance sheet.pdf]]></srcname>")
                && xml.contains("<name><![CDATA[300_400_800_1_notes.txt]]></name><srcname><![CDATA[notes.txt]]>"), xml);
        DynamicObject record = JobRun.row("aef_acelre_rpt", RECORD + ",bcmperiod,currency", new QFilter("billid", "=", 800L));
        assertEquals("300_400_800_1 800 1 " + batch + " 2024-01 700 1", fields(record, "uniquekey,billid,type,batchcode,filingperiod,bcmperiod,currency"));
        assertEquals(List.of("3 main 1/1/0", "3 mainattach 1/1/0"), entries("aef_task_rpt", 5101, "sub"));
    }

    @Test
    void printServiceFailure() throws Exception {
        // Period 701 has no report, so the print service answers only msg_0: the batch fails with {period name:
        // message}, nothing is uploaded or recorded.
        Path out = JobRun.task(DATA, params("aef_task_rpt", 5102));
        assertEquals(List.of("4"), entries("aef_task_rpt", 5102, "taskstatus"));
        List<String> entry = entries("aef_task_rpt", 5102, "entry");
        assertTrue(entry.size() == 1 && entry.get(0).startsWith("4 {\"2期\":\"") && entry.get(0).endsWith("\"}"),
                entry.toString());
        assertEquals(List.of(), files(out));
        assertEquals(List.of(41L, 42L), ids("aef_acelre_rpt"));
    }

    @Test
    void attachments() throws Exception {
        // Not asked for (isneedattachfile 0): the report goes without its attachment.
        Path out = JobRun.task(DATA, params("aef_task_rpt", 5104));
        assertEquals(List.of("3"), entries("aef_task_rpt", 5104, "taskstatus"));
        assertEquals(List.of("300_400_800_1.pdf", "300_400_800_1_{batch}合并报表.xml"), files(out));
        assertTrue(!read(out, "300_400_800_1_" + batch(out) + "合并报表.xml").contains("notes.txt"));
        assertEquals(List.of("3 main 1/1/0"), entries("aef_task_rpt", 5104, "sub"));

        // An attachment the file service cannot give fails the batch after its report: counted as one failed
        // attachment, and the batch's record is not saved.
        out = JobRun.task(DATA, params("aef_task_rpt", 5103));
        assertEquals(List.of("4"), entries("aef_task_rpt", 5103, "taskstatus"));
        assertEquals(List.of("300_400_820_1.pdf", "300_400_820_1_{batch}合并报表.xml"), files(out));
        assertEquals(List.of("4 main 1/1/0", "4 mainattach 1/0/1"), entries("aef_task_rpt", 5103, "sub"));
        assertTrue(entries("aef_task_rpt", 5103, "entry").get(0).contains("bcm/gone.txt"));
        assertEquals(List.of(41L, 42L), ids("aef_acelre_rpt"));
    }

    @Test
    void reArchive() throws Exception {
        // Report 831 is archived under this upload way, scene, year and period, so it is left out; report 830 was
        // reversed, so it is archived again and its record 41 is updated in place (type 1, no reason, new batch).
        Path out = JobRun.task(DATA, params("aef_task_rpt", 5105));
        assertEquals(List.of("3"), entries("aef_task_rpt", 5105, "taskstatus"));
        String batch = batch(out);
        assertEquals(List.of("300_400_830_1.pdf", "300_400_830_1_{batch}合并报表.xml"), files(out));
        assertTrue(!read(out, "300_400_830_1_" + batch + "合并报表.xml").contains("831"));
        assertEquals(List.of(41L, 42L), ids("aef_acelre_rpt"));
        String fields = "id,uniquekey,type,reason,batchcode";
        assertEquals("41 300_400_830_1 1  " + batch, fields(JobRun.row("aef_acelre_rpt", fields, new QFilter("id", "=", 41L)), fields));
        assertEquals("42 300_400_831_1 1 null OLD", fields(JobRun.row("aef_acelre_rpt", fields, new QFilter("id", "=", 42L)), fields));
    }

    static String params(String entity, long taskId) {
        return "{\"taskId\": " + taskId + ", \"taskEntityName\": \"" + entity + "\", \"pageId\": \"p1\"}";
    }

    /**
     * What the task row holds: "taskstatus" its status; "entry" each entry as "status error"; "sub" each sub-entry as
     * "entry status classifier count/ok/fail".
     */
    static List<String> entries(String entity, long taskId, String what) {
        String select = "taskstatus".equals(what) ? "taskstatus" : "entry".equals(what)
                ? "taskentry.entrystatus st,taskentry.entryerror_tag err"
                : "taskentry.entrystatus st,taskentry.subtaskentry.classifier cl,taskentry.subtaskentry.count c,"
                        + "taskentry.subtaskentry.okcount ok,taskentry.subtaskentry.failcount f";
        List<String> list = new ArrayList<>();
        for (DynamicObject row : JobRun.rows(entity, select, new QFilter("id", "=", taskId))) {
            list.add("taskstatus".equals(what) ? row.getString("taskstatus") : "entry".equals(what)
                    ? row.getString("st") + " " + row.getString("err")
                    : row.getString("st") + " " + row.getString("cl") + " " + row.get("c") + "/" + row.get("ok") + "/" + row.get("f"));
        }
        list.sort(null);
        return list;
    }

    static List<Long> ids(String entity) {
        List<Long> ids = new ArrayList<>();
        JobRun.rows(entity, "id").forEach(row -> ids.add(row.getLong("id")));
        ids.sort(null);
        return ids;
    }

    /** The row's values of those fields, space-separated (dates yyyy-MM-dd). */
    static String fields(DynamicObject row, String names) {
        List<String> values = new ArrayList<>();
        for (String name : names.split(",")) {
            Object value = row.get(name);
            values.add(value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : String.valueOf(value));
        }
        return String.join(" ", values);
    }

    /** The one batch folder the repository received. */
    static String batch(Path out) throws Exception {
        try (Stream<Path> dirs = Files.list(out.resolve("repository"))) {
            return dirs.filter(Files::isDirectory).map(p -> p.getFileName().toString()).reduce((a, b) -> a + "," + b).orElseThrow();
        }
    }

    /** Names of the files the repository received, the batch code written {batch}, sorted. */
    static List<String> files(Path out) throws Exception {
        List<String> names = new ArrayList<>();
        Path repository = out.resolve("repository");
        if (Files.isDirectory(repository)) {
            try (Stream<Path> walk = Files.walk(repository)) {
                walk.filter(p -> p.getNameCount() == repository.getNameCount() + 2).forEach(
                        p -> names.add(p.getFileName().toString().replace(p.getParent().getFileName().toString(), "{batch}")));
            }
        }
        names.sort(null);
        return names;
    }

    static String read(Path out, String name) throws Exception {
        return Files.readString(out.resolve("repository").resolve(batch(out)).resolve(name), StandardCharsets.UTF_8);
    }
}
