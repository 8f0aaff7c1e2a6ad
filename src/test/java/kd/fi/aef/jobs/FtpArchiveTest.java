/*
 * Job 13, upload way 2: bills and ledgers archived by ArchiveExceTask through the page engine to the FTP server
 * (Apache FtpServer, home <out>/ftp), their paths kept in aef_archieve_imagepath, and undone by the reverse
 * operation (FtpDocumentServerHandler). Data: jobs/way2-*.json and a way-2 variant of jobs/way1-ledger.json.
 */
package kd.fi.aef.jobs;

import static kd.fi.aef.jobs.ImageServerArchiveTest.LEDGER_TASK;
import static kd.fi.aef.jobs.ImageServerArchiveTest.REASON;
import static kd.fi.aef.jobs.ImageServerArchiveTest.BILL_TASK;
import static kd.fi.aef.jobs.ImageServerArchiveTest.assertTask;
import static kd.fi.aef.jobs.ImageServerArchiveTest.files;
import static kd.fi.aef.jobs.ImageServerArchiveTest.printed;
import static kd.fi.aef.jobs.ImageServerArchiveTest.records;
import static kd.fi.aef.jobs.ImageServerArchiveTest.text;
import static kd.fi.aef.jobs.ImageServerArchiveTest.variant;
import static kd.fi.aef.jobs.ImageServerArchiveTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.fi.aef.JobRun;

/**
 * Archive runs go through JobRun.task and reverses through JobRun.op, which reads the store.json
 * left by the previous run in the same out folder. files() lists paths relative to the FTP home,
 * so each assertion covers the server's full content.
 */
class FtpArchiveTest {

    /**
     * This table keeps one row per uploaded file, holding the bill id, bill type, server path and
     * file name.
     */
    private static final String PATHS = "aef_archieve_imagepath";

    @Test
    void billsArchivedAndReversed() throws Exception {
        // gxarchivefilepath " /aef/2024/ " is the root, below it <bill type>/<bill id>/.
        Path out = JobRun.task(JobRun.data("way2-bill.json"), BILL_TASK);
        assertTask(5001, "3", null);
        Path ftp = out.resolve("ftp");
        // The root " /aef/2024/ " is trimmed to aef/2024. Below <bill type>/<bill id>, 9001 gets
        // its attachment 9001_8801.pdf and its print, while 9002 gets only its print.
        assertEquals(List.of("aef/2024/ap_finapbill/9001/9001_8801.pdf", "aef/2024/ap_finapbill/9001/ap_finapbill_9001.pdf",
                "aef/2024/ap_finapbill/9002/ap_finapbill_9002.pdf"), files(ftp));
        assertTrue(text(ftp.resolve("aef/2024/ap_finapbill/9002/ap_finapbill_9002.pdf")).contains("AP-0002"));
        assertEquals("contract of AP-0001", Files.readString(ftp.resolve("aef/2024/ap_finapbill/9001/9001_8801.pdf")));
        // The imagepath starts with "/" and ends with the filename column's value.
        assertEquals(List.of("9001 ap_finapbill /aef/2024/ap_finapbill/9001/9001_8801.pdf 9001_8801.pdf",
                "9001 ap_finapbill /aef/2024/ap_finapbill/9001/ap_finapbill_9001.pdf ap_finapbill_9001.pdf",
                "9002 ap_finapbill /aef/2024/ap_finapbill/9002/ap_finapbill_9002.pdf ap_finapbill_9002.pdf"),
                records(PATHS, "billid,billtype,imagepath,filename"));
        assertEquals(List.of("9001 2", "9002 2"), records("aef_acelre", "billid,uploadway"));

        long record = JobRun.row("aef_acelre", "id", new QFilter("billid", "=", 9001L)).getLong("id");
        // Reversing 9001's record alone must remove both of its files, its path rows and the
        // record, and leave 9002's untouched.
        JobRun.op(out.resolve("store.json"), out, "aef_acelre", "reverse", REASON, record);
        assertEquals(List.of("aef/2024/ap_finapbill/9002/ap_finapbill_9002.pdf"), files(ftp));
        assertEquals(List.of("9002"), records(PATHS, "billid"));
        assertEquals(List.of("9002"), records("aef_acelre", "billid"));
    }

    @Test
    void anEmptyAttachmentGoesUpEmpty() throws Exception {
        // 9002's attachment is an empty file: it goes up empty, not as the file uploaded before it.
        Path out = JobRun.task(variant("way2-bill.json", "\"ffileid\": \"att/contract.pdf\" }",
                "\"ffileid\": \"att/contract.pdf\" }, { \"id\": 8802, \"fbilltype\": \"ap_finapbill\", \"finterid\": \"9002\","
                        + " \"fattachmentname\": \"empty.pdf\", \"fextname\": \"pdf\", \"ffileid\": \"att/empty.pdf\" }",
                "\"$files\": {", "\"$files\": { \"att/empty.pdf\": \"\","), BILL_TASK);
        assertTask(5001, "3", null);
        // The empty attachment arrives at zero bytes instead of carrying the bytes of the file
        // sent before it.
        assertEquals(0, Files.size(out.resolve("ftp/aef/2024/ap_finapbill/9002/9002_8802.pdf")));
    }

    @Test
    void reverseKeepsRecordsWhoseFilesCannotBeReached() throws Exception {
        // A fresh out folder; the two files are placed in the FTP home by hand so that the reverse
        // has something to find.
        Path out = JobRun.newOut();
        write(out.resolve("ftp/ap_finapbill/9001/a.pdf"));
        write(out.resolve("ftp/ap_finapbill/9002/b.pdf"));
        // No port: the handler tries the FTP default port, where nothing runs. Records, paths and files stay.
        String printed = printed(() -> JobRun.op(variant("way2-records.json", "\"serviceport\": \"28714\"", "\"serviceport\": \"\""),
                out, "aef_acelre", "reverse", REASON, 6002L));
        assertTrue(printed.contains("operation failed") && printed.contains("error: 单据 AP-0002 删除归档影像失败。"), printed);
        // Not even record 6001 is removed, though only 6002 was asked for, and no path row or file
        // is lost.
        assertEquals(List.of("6001", "6002"), records("aef_acelre", "id"));
        assertEquals(List.of("6201", "6202", "6203"), records(PATHS, "id"));
        assertEquals(List.of("ap_finapbill/9001/a.pdf", "ap_finapbill/9002/b.pdf"), files(out.resolve("ftp")));

        // With the server: a recorded file already gone from it counts as deleted.
        printed = printed(() -> JobRun.op(JobRun.data("way2-records.json"), out, "aef_acelre", "reverse", REASON, 6001L, 6002L));
        assertTrue(printed.contains("operation succeeded"), printed);
        assertEquals(List.of(), records("aef_acelre", "id"));
        assertEquals(List.of(), records(PATHS, "id"));
        // Every path row and record goes, and the home ends up empty.
        assertEquals(List.of(), files(out.resolve("ftp")));
    }

    @Test
    void ledgerPathsAreRecorded() throws Exception {
        // No gxarchivefilepath: files go under the FTP user's home.
        Path out = JobRun.task(variant("way1-ledger.json", "\"uploadway\": \"1\", \"serviceip\": \"127.0.0.1\", \"serviceport\": \"28706\"",
                "\"uploadway\": \"2\", \"serviceip\": \"127.0.0.1\", \"serviceport\": \"28716\""), LEDGER_TASK);
        assertTask(5101, "3", null);
        // Ledgers follow the same <type>/<bill id>/ layout, rooted directly in the FTP home.
        assertEquals(List.of("gl_rpt_generalledger/602/gl_rpt_generalledger_ORG01_2024-01_000.pdf",
                "gl_rpt_subledger/1603/gl_rpt_subledger_ORG01_2024-01_1001_000.pdf"), files(out.resolve("ftp")));
        // Without a root the imagepath is "/" followed by the home-relative path.
        assertEquals(List.of("1603 gl_rpt_subledger /gl_rpt_subledger/1603/gl_rpt_subledger_ORG01_2024-01_1001_000.pdf",
                "602 gl_rpt_generalledger /gl_rpt_generalledger/602/gl_rpt_generalledger_ORG01_2024-01_000.pdf"),
                records(PATHS, "billid,billtype,imagepath"));

        long record = JobRun.row("aef_acelre", "id", new QFilter("billid", "=", 602L)).getLong("id");
        // Reversing the general ledger's record removes only its own file, path row and record,
        // while the subledger's remain.
        JobRun.op(out.resolve("store.json"), out, "aef_acelre", "reverse", REASON, record);
        assertEquals(List.of("gl_rpt_subledger/1603/gl_rpt_subledger_ORG01_2024-01_1001_000.pdf"), files(out.resolve("ftp")));
        assertEquals(List.of("1603"), records(PATHS, "billid"));
        assertEquals(List.of("1603"), records("aef_acelre", "billid"));
    }
}
