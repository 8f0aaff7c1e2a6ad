/*
 * Job 6: fixed-asset cards (fa_card_fin) of one depreciation use and period, archived by ArchiveExceTask to the
 * archive repository (upload way 3). Data: jobs/facard-task.json (org 100, depreciation use 31, period 202401:
 * cards 9201 (with an attachment) and 9202 due, 9203 already archived in the period, 9204 of another use, 9205 not
 * audited), task 5003 (an fa task: bookstypedim fa_depreuse, filingperiod 202401).
 */
package kd.fi.aef.jobs;

import static kd.fi.aef.jobs.BillArchiveTest.batches;
import static kd.fi.aef.jobs.BillArchiveTest.batchesOf;
import static kd.fi.aef.jobs.BillArchiveTest.entry;
import static kd.fi.aef.jobs.BillArchiveTest.pdfText;
import static kd.fi.aef.jobs.BillArchiveTest.read;
import static kd.fi.aef.jobs.BillArchiveTest.record;
import static kd.fi.aef.jobs.BillArchiveTest.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.aef.JobRun;

/**
 * Each test runs task 5003 on jobs/facard-task.json. The ids added after PARAMS name cards whose
 * print fails, as the comments in the second test show. Batches, error logs and the task entry
 * counts are then read through shared helpers.
 */
class FaCardArchiveTest {

    /**
     * The same task, entity and page are used throughout; the fa task supplies the depreciation
     * use and filing period.
     */
    private static final String PARAMS = "{\"taskId\": 5003, \"taskEntityName\": \"aef_task\", \"pageId\": \"p1\"}";
    /**
     * The name combines the bill type, use number DU01 and period 2024-01; "{batch}" is literal
     * text.
     */
    private static final String DESC = "fa_card_fin_DU01_2024-01_{batch}.xml";

    @Test
    void cardsOfTheDepreciationUseAndPeriod() throws Exception {
        Path out = JobRun.task(JobRun.data("facard-task.json"), PARAMS);
        assertEquals("3 1 ", task(5003));
        // 9201 and 9202 form a new batch, and 9203 keeps its earlier batch; 9204 (another use) and
        // 9205 (not audited) do not appear.
        assertEquals("{9201=[9201, 9202], 9203=[9203]}", batchesOf("fa_card_fin").toString());
        assertEquals("old", record(9203).getString("batchcode"));
        DynamicObject card = record(9201);
        // The archive record stores the task's filing period as the number 202401.
        assertEquals(202401L, card.getLong("filingperiod"));
        String batch = card.getString("batchcode");
        // The attachment is stored as <card id>_<attachment id>.txt, and each print as
        // fa_card_fin_<card id>.pdf.
        assertEquals(List.of("9201_8201.txt", "fa_card_fin_9201.pdf", "fa_card_fin_9202.pdf", DESC), batches(out).get(batch));
        assertEquals("photo of the lathe", read(out, batch, "9201_8201.txt"));
        assertTrue(pdfText(out, batch, "fa_card_fin_9202.pdf").contains("billno: FC-0002"));
        String xml = read(out, batch, DESC);
        assertTrue(xml.contains("<doctype>assetscard</doctype>") && xml.contains("<desc><![CDATA[Org OneBook use202401固定资产卡片]]></desc>"),
                xml);
        assertTrue(xml.contains("<billid>9201</billid><period>202401</period><voucherorgnumber>ORG01</voucherorgnumber>"
                + "<voucherorgname>Org One</voucherorgname><assetcode>A-001</assetcode><assetname>Lathe</assetname><assettype>"
                + "Machines</assettype><usedept>Org One</usedept><usestarttime>2023-06-01</usestarttime><depreciation>Straight line"
                + "</depreciation><originalvalue>12000</originalvalue><currency>CNY</currency>"), xml);
        // The print's srcname is built from id, period, org number, bill number and use name,
        // while the attachment keeps its own name photo.txt as srcname.
        assertTrue(xml.contains("<srcname><![CDATA[9201_2024-01_固定资产卡片_ORG01_FC-0001_Book use.pdf]]></srcname></file><file>"
                + "<name><![CDATA[9201_8201.txt]]></name><srcname><![CDATA[photo.txt]]></srcname>"), xml);
        // These counts change to main 2/1/1 when one card fails and to 2/0/2 when both do, while
        // mainattach stays 1/1/0.
        assertEquals(List.of("mainattach 1/1/0", "main 2/2/0"), entry(5003, batch));
    }

    @Test
    void aCardWhosePrintFailsIsLoggedForItsPeriod() throws Exception {
        // Card 9202 is deleted while its batch is archived: the print service finds no such record.
        Path out = JobRun.task(JobRun.data("facard-task.json"), PARAMS, 9202L);
        // A failed print changes the task summary from "3 1 " to "4 1 ", but 9201 is still
        // archived.
        assertEquals("4 1 ", task(5003));
        assertEquals("{9201=[9201], 9203=[9203]}", batchesOf("fa_card_fin").toString());
        String batch = record(9201).getString("batchcode");
        DynamicObject log = JobRun.row("aef_errorlog", "billid,billno,org,filingperiod,batchcode,errorinfo");
        // The log row carries the failed card's id, number, org 100, period 202401 and the batch
        // code 9201 went into.
        assertEquals(List.of(9202L, "FC-0002", 100L, 202401L, batch),
                List.of(log.getLong("billid"), log.getString("billno"), log.getLong("org"), log.getLong("filingperiod"),
                        log.getString("batchcode")));
        assertTrue(log.getString("errorinfo").startsWith("单据：fa_card_fin，9202 套打文件上传失败，异常“kd.bos.exception.KDBizException: "),
                log.getString("errorinfo"));
        // 9202's print is missing from the batch, and its description does not mention 9202.
        assertEquals(List.of("9201_8201.txt", "fa_card_fin_9201.pdf", DESC), batches(out).get(batch));
        assertTrue(!read(out, batch, DESC).contains("9202"));
        assertEquals(List.of("mainattach 1/1/0", "main 2/1/1"), entry(5003, batch));

        // When every card fails, nothing is described or recorded, and each card is logged.
        out = JobRun.task(JobRun.data("facard-task.json"), PARAMS, 9201L, 9202L);
        assertEquals("{9203=[9203]}", batchesOf("fa_card_fin").toString());
        assertEquals(List.of(9201L, 9202L), JobRun.rows("aef_errorlog", "billid").stream().map(r -> r.getLong("billid")).sorted()
                .collect(Collectors.toList()));
        assertEquals("{}", batches(out).toString());
        // With no archive record to take a batch code from, 9201's log row supplies it.
        assertEquals(List.of("main 2/0/2"), entry(5003, JobRun.row("aef_errorlog", "batchcode",
                new QFilter("billid", "=", 9201L)).getString("batchcode")));
    }
}
