/*
 * Job 14, the export (system parameter exportvat): ArchiveExceTask runs the page engine's out units, which write
 * the XBRL of a voucher's linked invoices (jobs/export-voucher.json) or a bill's receipts and their files
 * (jobs/export-receipt.json) into the user's export folder, keep them in the invoice pools, and the start zips the
 * folder to <out>/work/AEFDOWNLOAD/receiver_<org code>_<ms>.zip.
 */
package kd.fi.aef.jobs;

import static kd.fi.aef.jobs.ImageServerArchiveTest.BILL_TASK;
import static kd.fi.aef.jobs.ImageServerArchiveTest.assertTask;
import static kd.fi.aef.jobs.ImageServerArchiveTest.files;
import static kd.fi.aef.jobs.ImageServerArchiveTest.records;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import kd.fi.aef.JobRun;

class ExportVatTest {

    @Test
    void voucherInvoicesExportedToZip() throws Exception {
        Path out = JobRun.task(JobRun.data("export-voucher.json"), "{\"taskId\": 5201, \"taskEntityName\": \"aef_task\", \"pageId\": \"p1\"}");
        assertTask(5201, "3", null);
        Map<String, String> zip = onlyZip(out, "receiver_91110000000000001X_\\d+\\.zip");
        assertEquals(List.of("7001_inv_ord_receiver_S1.xml"), List.copyOf(zip.keySet()));
        String xbrl = zip.get("7001_inv_ord_receiver_S1.xml");
        assertTrue(xbrl.contains("<inv_ord_receiver><TotalAmountExcludingTax>100</TotalAmountExcludingTax>")
                && xbrl.contains("<UniqueCodeOfInvoice>044001900111-12345678</UniqueCodeOfInvoice>")
                && xbrl.contains("<UnifiedSocialCreditCodeOfAccountingEntity>91110000000000001X</UnifiedSocialCreditCodeOfAccountingEntity>")
                && xbrl.contains("<NumberOfAccountingDocuments>V-0001</NumberOfAccountingDocuments>")
                && xbrl.contains("<RecordedAmount>113</RecordedAmount>")
                && xbrl.contains("<sourcebillno>AP-2024-0001</sourcebillno>"), xbrl);
        assertEquals(List.of("9001 ap_finapbill 7001 044001900111-12345678 91110000000000001X"),
                records("aef_invordreceiver", "billid,billtype.id,directvoucherid,uniquecode,socialcreditcode"));
        assertEquals(List.of("7001 V-0001"), records("aef_invordreceiver", "entryentity.voucherid,entryentity.vouchernumber"));
        // An export is no archive: no record, nothing sent to the configured repository.
        assertEquals(List.of(), records("aef_acelre", "id"));
        assertEquals(List.of(), files(out.resolve("repository")));
    }

    @Test
    void aWorkFolderInTheExportFolderStaysOutOfTheZip() throws Exception {
        // An earlier receipt extraction left its work folder (elecDir) in the user's export folder.
        Path out = JobRun.newOut();
        Files.createDirectories(out.resolve("work/AEFDOWNLOAD/10011/elecDir"));
        JobRun.task(JobRun.data("export-voucher.json"), out, "{\"taskId\": 5201, \"taskEntityName\": \"aef_task\", \"pageId\": \"p1\"}");
        assertTask(5201, "3", null);
        assertEquals(List.of("7001_inv_ord_receiver_S1.xml"), List.copyOf(onlyZip(out, "receiver_91110000000000001X_\\d+\\.zip").keySet()));
    }

    @Test
    void receiptsExportedAndReplacedInThePool() throws Exception {
        // The org has no credit code: its number names the zip. The export goes first, before the configured way 1.
        Path out = JobRun.task(JobRun.data("export-receipt.json"), BILL_TASK);
        assertTask(5001, "3", null);
        Map<String, String> zip = onlyZip(out, "receiver_ORG01_\\d+\\.zip");
        assertEquals(List.of("9001_4001.pdf", "9001_bkrs_4001.xml"), List.copyOf(zip.keySet()));
        assertEquals("receipt 4001", zip.get("9001_4001.pdf"));
        String xbrl = zip.get("9001_bkrs_4001.xml");
        assertTrue(xbrl.contains("<bkrs><CustomerSettlementBankAccount>6222000011112222</CustomerSettlementBankAccount><seqNo>4001</seqNo>")
                && xbrl.contains("<BusinessSerialNumber>B-77</BusinessSerialNumber>"), xbrl);
        assertEquals(List.of(), files(out.resolve("images")));
        assertEquals(List.of("4001 AP-0001 6222000011112222 B-77"),
                records("aef_bkrs", "billid,sourcebillno,settlementaccount,entryentity.businessserialnumber"));
        String first = records("aef_bkrs", "id").get(0);

        // Exported again by the next task: the receipt's pool row is replaced, not added.
        out = JobRun.task(out.resolve("store.json"), "{\"taskId\": 5002, \"taskEntityName\": \"aef_task\", \"pageId\": \"p2\"}");
        assertTask(5002, "3", null);
        assertEquals(List.of("9001_4001.pdf", "9001_bkrs_4001.xml"), List.copyOf(onlyZip(out, "receiver_ORG01_\\d+\\.zip").keySet()));
        assertEquals(List.of("4001 AP-0001"), records("aef_bkrs", "billid,sourcebillno"));
        assertNotEquals(first, records("aef_bkrs", "id").get(0));
    }

    /** The single file of the export folder, a zip named by the pattern: its entries and their text, by name. */
    private static Map<String, String> onlyZip(Path out, String namePattern) throws Exception {
        Path dir = out.resolve("work/AEFDOWNLOAD");
        List<String> names = files(dir);
        assertEquals(1, names.size(), names.toString());
        assertTrue(names.get(0).matches(namePattern), names.get(0));
        Map<String, String> entries = new TreeMap<>();
        try (InputStream in = Files.newInputStream(dir.resolve(names.get(0))); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
