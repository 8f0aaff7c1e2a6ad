/*
 * Job 8: the cash and bank journal reports (cas task, jobs/journal-cas.json: org 100, January 2024 with journal rows,
 * February without) and the asset card list (fa task, jobs/cardlist-fa.json: depreciation use 501, two January
 * cards, one of them cleared), archived by ArchiveExceTask to the archive repository (upload way 3).
 */
package kd.fi.aef.jobs;

import static kd.fi.aef.jobs.LedgerArchiveTest.files;
import static kd.fi.aef.jobs.LedgerArchiveTest.find;
import static kd.fi.aef.jobs.LedgerArchiveTest.keys;
import static kd.fi.aef.jobs.LedgerArchiveTest.text;
import static kd.fi.aef.jobs.LedgerArchiveTest.variant;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.aef.JobRun;

/**
 * Runs the cash and bank journal task and the asset card list task against the archive repository.
 * It checks the unique keys of the type 1 records, the record fields, the repository file names
 * and the text of the PDFs and XML descriptions. A period without data finishes with nothing
 * archived, while a period whose keys are already archived fails with the no-data message. The
 * listing, search, PDF-reading and variant helpers come from LedgerArchiveTest, and params builds
 * the launch JSON for a task id.
 */
class JournalArchiveTest {

    /**
     * These are the bill types stored on the cash journal, bank journal and card list records.
     */
    private static final String CASH = "cas_cashjournalformrpt";
    private static final String BANK = "cas_bankjournalformrpt";
    private static final String CARDS = "fa_rpt_card";

    @Test
    void journalsAndCardListOfOnePeriod() throws Exception {
        Path out = JobRun.task(JobRun.data("journal-cas.json"), params(5201));
        // This file's assertTask maps a null error to an empty string, so "" means no error.
        assertTask(5201, "3", "");
        // A journal key is org then period, 100-301, with one record for each report.
        assertEquals(List.of("100-301"), keys(CASH));
        assertEquals(List.of("100-301"), keys(BANK));
        DynamicObject bank = JobRun.row("aef_acelre", "billid,filingperiod", new QFilter("billtype", "=", BANK));
        // The bank record's billid is 401, while period 301 is stored in filingperiod.
        assertEquals(List.of(401L, 301L), List.of(bank.getLong("billid"), bank.getLong("filingperiod")));
        // PDFs sort first, then the XML descriptions, which are named by report title, org number
        // and period.
        assertEquals(List.of("cas_bankjournalformrpt_ORG01_2024-01_000.pdf", "cas_cashjournalformrpt_ORG01_2024-01_000.pdf",
                "现金日记账报表_ORG01_2024-01.xml", "银行日记账报表_ORG01_2024-01.xml"), files(out));
        String pdf = text(find(out, "cas_bankjournalformrpt_"));
        // Each journal's PDF holds only its own rows: the bank PDF has BJ entries and never
        // CJ-001.
        assertTrue(pdf.contains("BJ-001") && pdf.contains("BJ-002") && !pdf.contains("CJ-001"), pdf);
        pdf = text(find(out, "cas_cashjournalformrpt_"));
        assertTrue(pdf.contains("CJ-001") && !pdf.contains("BJ-00"), pdf);
        String xml = Files.readString(find(out, "现金日记账报表_"), StandardCharsets.UTF_8);
        // The cash description pairs billid 301 and period 2024-01 with the exact PDF file name.
        assertTrue(xml.contains("<billid>301</billid><period>2024-01</period>")
                && xml.contains("<name><![CDATA[cas_cashjournalformrpt_ORG01_2024-01_000.pdf]]></name>"), xml);

        out = JobRun.task(JobRun.data("cardlist-fa.json"), params(5301));
        assertTask(5301, "3", "");
        // A card key adds the depreciation use between org and period: 100, then 501, then 301.
        assertEquals(List.of("100-501-301"), keys(CARDS));
        DynamicObject card = JobRun.row("aef_acelre", "billid,booktypedim", new QFilter("billtype", "=", CARDS));
        // booktypedim names fa_depreuse here, where the ledger records name an account book type.
        assertEquals(List.of(902L, "fa_depreuse"), List.of(card.getLong("billid"), card.getString("booktypedim")));
        assertEquals(List.of("fa_rpt_card_ORG01fa_DU01_2024-01_000.pdf", "资产卡片台账_ORG01fa_DU01_2024-01.xml"), files(out));
        pdf = text(find(out, "fa_rpt_card_"));
        // Only FC-001 appears in the PDF; FC-002 is left out.
        assertTrue(pdf.contains("FC-001") && !pdf.contains("FC-002"), pdf);
        xml = Files.readString(find(out, "资产卡片台账_"), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<doctype>assetscardList</doctype>") && xml.contains("<depreuse>DU01</depreuse>"), xml);
    }

    @Test
    void nothingToArchive() throws Exception {
        // A period with no journal rows or cards: the services give no file, the task finishes with no record and
        // nothing uploaded.
        Path out = JobRun.task(JobRun.data("journal-cas.json"), params(5202));
        // A run with nothing to output still counts as a finished task.
        assertTask(5202, "3", "");
        assertEquals(List.of(), keys(CASH));
        assertEquals(List.of(), keys(BANK));
        assertEquals(List.of(), files(out));
        out = JobRun.task(JobRun.data("cardlist-fa.json"), params(5302));
        assertTask(5302, "3", "");
        assertEquals(List.of(), keys(CARDS));
        assertEquals(List.of(), files(out));

        // A period already archived (type 1 records under its key) is not split at all: the task fails.
        out = JobRun.task(variant("journal-cas.json", "{aef_acelre: ["
                + "{billtype: 'cas_cashjournalformrpt', org: 100, type: '1', uniquekey: '100-301'},"
                + "{billtype: 'cas_bankjournalformrpt', org: 100, type: '1', uniquekey: '100-301'}]}"), params(5201));
        // variant replaces the whole aef_acelre table, so with type 1 records under both keys the
        // run finds nothing to split and fails.
        assertTask(5201, "4", "暂无需要归档的数据。");
        assertEquals(List.of(), files(out));
        out = JobRun.task(variant("cardlist-fa.json", "{aef_acelre: ["
                + "{billtype: 'fa_rpt_card', org: 100, type: '1', uniquekey: '100-501-301'}]}"), params(5301));
        assertTask(5301, "4", "暂无需要归档的数据。");
        assertEquals(List.of(), files(out));
    }

    private static String params(long taskId) {
        // Every task uses the same task entity and page id; only the id varies.
        return "{\"taskId\": " + taskId + ", \"taskEntityName\": \"aef_task\", \"pageId\": \"p1\"}";
    }

    private static void assertTask(long taskId, String status, String error) {
        DynamicObject task = JobRun.row("aef_task", "taskstatus,error", new QFilter("id", "=", taskId));
        // The stored error is the assertion message, so a wrong status shows the reason.
        assertEquals(status, task.getString("taskstatus"), task.getString("error"));
        assertEquals(error, task.getString("error") == null ? "" : task.getString("error"));
    }
}
