/*
 * Job 3: the vouchers (gl_voucher) of one book period, archived by ArchiveExceTask to the archive repository (upload
 * way 3). Data: jobs/voucher-task.json (org 100, book type 10, period 30, task 5001 of a finance scheme with a
 * gl_voucher entry). Voucher 1001 was made from the payable 9001 (ai_daptracker), itself made from the invoice bill
 * 9101 (botp_link); 9001 has an attachment and an e-invoice ticket (aef_billconfig "isinvoice"). Voucher 1002 made
 * the bank journal 8001, whose bank receipt 7001 is an OFD file carrying its issuer XBRL ("isreceipt"). The voucher
 * itself has an attachment the registered AttachFilterExtService keeps out. The other cases change that data.
 */
package kd.fi.aef.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
import kd.fi.aef.JobRun;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.sdk.fi.aef.extpoint.IAttachFilterExtService;
import kd.sdk.fi.aef.extpoint.IBillMoreDataExtService;
import kd.sdk.fi.aef.extpoint.IThirdVoucherReceiptExtService;

class VoucherArchiveTest {

    private static final String PARAMS = "{\"taskId\": 5001, \"taskEntityName\": \"aef_task\", \"pageId\": \"p1\"}";

    @Test
    void archiveTaskFilesVouchersWithLinkedBillsReceiptAndInvoice() throws Exception {
        Path out = JobRun.task(JobRun.data("voucher-task.json"), PARAMS);
        assertEquals("3/100/1", task());
        assertEquals(Map.of(1001L, "1", 1002L, "1"), records());
        assertEquals(Map.of("ref", "2/2/0", "refattach", "1/1/0", "elecreceipt", "1/1/0", "main", "2/2/0"), subtasks());
        // The payable's attachment goes with it; the voucher's own one (1001_6001.pdf) is filtered out.
        assertEquals(Set.of("gl_voucher_1001.pdf", "gl_voucher_1002.pdf", "ap_finapbill_9001.pdf", "ap_invoice_9101.pdf",
                "9001_6002.pdf", "R-0001.ofd", "1001_einv_ord_receiver_INV20240110001.xml", "1002_bker_receiver_R-0001.xml",
                "1002_bker_issuer_R-0001.xml", "gl_voucher_ORG0101_2024-01_{batch}.xml", "refbill_ORG0101_2024-01_{batch}.xml",
                "bankReturn_ORG0101_2024-01_{batch}.xml"), files(out));
        String pdf = pdfText(find(out, "gl_voucher_1001.pdf"));
        assertTrue(pdf.contains("billno: V-0001") && pdf.contains("account: 2202") && pdf.contains("account: 1002"), pdf);
    }

    @Test
    void descriptionsAndXbrlCarryEntriesLinksReceiptAndInvoice() throws Exception {
        Path out = JobRun.task(JobRun.data("voucher-task.json"), PARAMS);
        String voucher = read(find(out, "gl_voucher_ORG0101_2024-01_"));
        String v1 = section(voucher, "<data><id>\\d</id><billid>gl_voucher1001</billid>");
        String v2 = section(voucher, "<data><id>\\d</id><billid>gl_voucher1002</billid>");
        assertTrue(voucher.contains("<desc><![CDATA[示例公司主账簿2024年第1期过账凭证]]></desc>"), voucher);
        // archiveentry is on: one jeline per voucher entry.
        assertTrue(v1.contains("<jeline><accountcode>2202</accountcode><accountname>应付账款</accountname><desc><![CDATA[支付货款]]>"
                + "</desc><accountdimensions><![CDATA[]]></accountdimensions><costcenter/><dr>100</dr><cr>0</cr></jeline>")
                && v1.contains("<accountcode>1002</accountcode>"), v1);
        assertTrue(v1.contains("<refbill><billid>ap_invoice_9101</billid>") && v1.contains("<refbill><billid>ap_invoice_9001</billid>")
                && v1.contains("<name><![CDATA[gl_voucher_1001.pdf]]></name><srcname><![CDATA[1001_2024-01_记账凭证_ORG01_记账_V-0001_主账簿.pdf]]>")
                && v1.contains("<invoice-list><invoice><serialNo>INV20240110001</serialNo>"), v1);
        assertTrue(v2.contains("<refbill-list/>") && !v2.contains("invoice-list") && v2.contains("<dr>5</dr>"), v2);

        // The payable is the voucher's own bill (main), the invoice bill only its source.
        String refbill = read(find(out, "refbill_ORG0101_2024-01_"));
        assertTrue(refbill.contains("<billid>ap_invoice_9001</billid><billcode>AP-0001</billcode>")
                && section(refbill, "<data><id>\\d</id><isFPYBill>false</isFPYBill><billid>ap_invoice_9001</billid>")
                .contains("<ismainbill>true</ismainbill>")
                && section(refbill, "<data><id>\\d</id><isFPYBill>false</isFPYBill><billid>ap_invoice_9101</billid>")
                .contains("<ismainbill>false</ismainbill>")
                && refbill.contains("<name><![CDATA[9001_6002.pdf]]></name><srcname><![CDATA[contract.pdf]]></srcname>"), refbill);

        String receipt = read(find(out, "bankReturn_ORG0101_2024-01_"));
        assertTrue(receipt.contains("<billid>7001</billid><tradeid>D-0001</tradeid><tradenumber>R-0001</tradenumber>")
                && receipt.contains("<refbill><billid>gl_voucher1002</billid><vouchernum>V-0002</vouchernum>")
                && receipt.contains("<name><![CDATA[R-0001.ofd]]></name>"), receipt);

        // The invoice XBRL carries the voucher it belongs to and the bill it came with; the merged ticket's
        // contract numbers HT-01,HT-01,HT-02 come out once each.
        String invoice = read(find(out, "1001_einv_ord_receiver_INV20240110001.xml"));
        assertTrue(invoice.contains("<InvoiceNumber>24110000000000000001</InvoiceNumber>")
                && invoice.contains("<NumberOfAccountingDocuments>V-0001</NumberOfAccountingDocuments>")
                && invoice.contains("<sourcebillno>AP-0001</sourcebillno>") && invoice.contains("<TotalTaxAm>113.00</TotalTaxAm>")
                && invoice.matches("(?s).*<ContractNumber>(HT-01,HT-02|HT-02,HT-01)</ContractNumber>.*"), invoice);
        String receiver = read(find(out, "1002_bker_receiver_R-0001.xml"));
        assertTrue(receiver.contains("<receiptId>7001</receiptId>")
                && receiver.contains("<NumberOfAccountingDocuments>V-0002</NumberOfAccountingDocuments>")
                && receiver.contains("<sourcebillno>BJ-0001</sourcebillno>"), receiver);
        assertEquals("<xbrl><bker_issuer><seqNo>R-0001</seqNo><amount>5</amount></bker_issuer></xbrl>",
                read(find(out, "1002_bker_issuer_R-0001.xml")));
    }

    @Test
    void linkedBillsThatFailDropTheirVoucher() throws Exception {
        // The invoice bill's print sample names no template, the payable's attachment file is missing, and the
        // invoice has no XBRL url (so it is skipped and cannot bring the voucher back).
        Path out = JobRun.task(variant(data -> {
            JSONObject entry = data.getJSONArray("aef_archivescheme").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
            entry.put("largesamplejson_tag", "[{\"billType\":\"ap_finapbill\",\"refbillsampleid\":\"ap_finapbill_print\","
                    + "\"isNeedRefAttachFile\":\"1\"},{\"billType\":\"ap_invoice\",\"printTemplateJson\":\"[]\"}]");
            data.getJSONObject("$files").remove("att/contract-9001.pdf");
            data.getJSONArray("standin_billticket").getJSONObject(0).getJSONObject("json").put("xbrlUrl", "");
        }), PARAMS);
        assertEquals(Map.of(1002L, "1"), records());
        assertEquals(List.of("1001 ap_invoice，9101，关联单据 : INV-0001 找不到适用的打印模板。",
                "1001 关联单据：ap_finapbill，AP-0001 附件上传失败，异常原因为“no attachment file at att/contract-9001.pdf”。"), errors());
        assertEquals("4/0/1", task());
        assertEquals("2/1/1", subtasks().get("main"));
        Set<String> files = files(out);
        assertTrue(files.contains("gl_voucher_1002.pdf") && !files.contains("gl_voucher_1001.pdf") && !files.contains("9001_6002.pdf")
                && files.stream().noneMatch(name -> name.startsWith("1001_")), files.toString());
    }

    @Test
    void invoiceGoesToTheVoucherTheTrackerNames() throws Exception {
        // 1001 was made from the invoice bill 9101 and reaches the payable 9001 only as its source; 1002 was made
        // from 9001. So 9001's invoice belongs to 1002.
        Path out = JobRun.task(payableTrackedTo(1002), PARAMS);
        assertEquals("3/100/1", task());
        Set<String> files = files(out);
        assertTrue(files.contains("1002_einv_ord_receiver_INV20240110001.xml")
                && !files.contains("1001_einv_ord_receiver_INV20240110001.xml"), files.toString());
        String voucher = read(find(out, "gl_voucher_ORG0101_2024-01_"));
        assertTrue(section(voucher, "<data><id>\\d</id><billid>gl_voucher1002</billid>").contains("<serialNo>INV20240110001</serialNo>")
                && !section(voucher, "<data><id>\\d</id><billid>gl_voucher1001</billid>").contains("<serialNo>"), voucher);
        assertTrue(read(find(out, "1002_einv_ord_receiver_")).contains("<NumberOfAccountingDocuments>V-0002</NumberOfAccountingDocuments>"));

        // The tracker names a voucher outside the batch (1003): the invoice is left to it, the batch runs on.
        out = JobRun.task(payableTrackedTo(1003), PARAMS);
        assertEquals("3/100/1", task());
        assertEquals(Map.of(1001L, "1", 1002L, "1"), records());
        assertTrue(files(out).stream().noneMatch(name -> name.contains("einv_ord_receiver")), files(out).toString());
    }

    /** The voucher data with 1001 made from the invoice bill 9101, and the payable 9001, its source, made into the
     *  given voucher. */
    private static Path payableTrackedTo(long voucherId) throws Exception {
        return variant(data -> {
            data.put("ai_daptracker", JSON.parse("[{id: 1, billtype: 'ap_invoice', sourcebillid: 9101, voucherid: 1001},"
                    + "{id: 2, billtype: 'ap_finapbill', sourcebillid: 9001, voucherid: " + voucherId + "}]"));
            data.put("botp_link", JSON.parse("[{id: 1, sourceentity: 'ap_finapbill', sourceid: 9001, targetentity: 'ap_invoice',"
                    + " targetid: 9101}]"));
        });
    }

    @Test
    void linkedBillNumberedByAnotherFieldKeepsItsNumber() throws Exception {
        // The payable's type (standin_numberedbill, no field mapping) keeps its bill number in "number".
        Path out = JobRun.task(ImageServerArchiveTest.variant("voucher-task.json", "ap_finapbill", "standin_numberedbill",
                "\"billno\": \"AP-0001\"", "\"number\": \"AP-0001\""), PARAMS);
        assertEquals("3/100/1", task());
        String refbill = read(find(out, "refbill_ORG0101_2024-01_"));
        assertTrue(refbill.contains("<billid>standin_numberedbill_9001</billid><billcode>AP-0001</billcode>"), refbill);
        String invoice = read(find(out, "1001_einv_ord_receiver_INV20240110001.xml"));
        assertTrue(invoice.contains("<sourcebillno>AP-0001</sourcebillno>"), invoice);
    }

    @Test
    void archivedVoucherIsSkippedAndReversedOneArchivedAgain() throws Exception {
        Path out = JobRun.task(variant(data -> data.put("aef_acelre", JSON.parse(
                "[{id: 1, billtype: 'gl_voucher', billid: 1001, billno: 'V-0001', org: 100, filingperiod: 30, type: '2', batchcode: 'old'},"
                + "{id: 2, billtype: 'gl_voucher', billid: 1002, billno: 'V-0002', org: 100, filingperiod: 30, type: '1', batchcode: 'old'}]"))),
                PARAMS);
        assertEquals("3/100/1", task());
        Set<String> files = files(out);
        assertTrue(files.contains("gl_voucher_1001.pdf") && !files.contains("gl_voucher_1002.pdf") && !files.contains("R-0001.ofd"),
                files.toString());
        String batch = batch(out);
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : JobRun.rows("aef_acelre", "id,billid,type,batchcode")) {
            rows.add(row.getLong("id") + ":" + row.getLong("billid") + ":" + row.getString("type") + ":"
                    + row.getString("batchcode").replace(batch, "{batch}"));
        }
        rows.sort(null);
        // The reversed record is taken up again rather than a second one added.
        assertEquals(List.of("1:1001:1:{batch}", "2:1002:1:old"), rows);
    }

    @Test
    void failedVoucherPrintOrReceiptFile() throws Exception {
        // A voucher that does not print (deleted while its batch is archived) fails alone, with the receipt counts
        // of its bank journal.
        Path out = JobRun.task(JobRun.data("voucher-task.json"), PARAMS, 1002L);
        assertEquals(Map.of(1001L, "1"), records());
        List<String> errors = errors();
        assertTrue(errors.size() == 1 && errors.get(0).startsWith("1002 凭证：V-0002，套打文件上传失败，异常原因为“"), errors.toString());
        assertEquals("4/0/1", task());
        assertEquals("1/0/1", subtasks().get("elecreceipt"));
        assertEquals("2/1/1", subtasks().get("main"));
        assertFalse(files(out).contains("gl_voucher_1002.pdf"));

        // A receipt file the file service does not have fails the whole batch: nothing is recorded.
        JobRun.task(variant(data -> data.getJSONObject("$files").remove("receipts/R-0001.ofd")), PARAMS);
        assertEquals(Map.of(), records());
        DynamicObject entry = JobRun.row("aef_task", "taskstatus,taskentry.entrystatus,taskentry.entryerror", new QFilter("id", "=", 5001L));
        assertEquals("4/4", entry.getString("taskstatus") + "/" + entry.getString("taskentry.entrystatus"));
        assertTrue(entry.getString("taskentry.entryerror").startsWith(
                "获取回单文件失败{java.io.IOException: no attachment file at receipts/R-0001.ofd"), entry.getString("taskentry.entryerror"));
    }

    @Test
    void linksFollowDirtTargetsAndStayInTheVoucherOrg() throws Exception {
        // The invoice bill belongs to another org and the isolation parameter is on; the payable made a bank
        // journal that a dirt-target configuration takes in, with a receipt of its own.
        Path out = JobRun.task(variant(data -> {
            data.getJSONArray("bos_org").add(JSON.parse("{id: 200, number: 'ORG02', name: '其他公司'}"));
            data.getJSONArray("ap_invoice").getJSONObject(0).put("org", 200);
            data.put("standin_billparam", JSON.parse("[{id: 1, appid: '83bfebc8000002ac', formid: '/T89/HOQNVSV',"
                    + " key: 'fi.aef.archive.voucher.linkupbills.isolatebyorg', value: 'true'}]"));
            data.put("aef_dirttarget", JSON.parse("[{id: 1, billtype: 'ap_finapbill', enable: true,"
                    + " dirttargetscope: [{fbasedataid: 'cas_bankjournal'}]}]"));
            data.getJSONArray("cas_bankjournal").add(JSON.parse("{id: 8002, billno: 'BJ-0002', org: 100, billstatus: 'C'}"));
            data.getJSONArray("botp_link").add(JSON.parse("{id: 2, sourceentity: 'ap_finapbill', sourceid: 9001,"
                    + " targetentity: 'cas_bankjournal', targetid: 8002}"));
            data.getJSONArray("bei_elecreceipt").add(JSON.parse("{id: 7002, receiptno: 'R-0002', detailid: 'D-0002',"
                    + " sourcebilltype: 'cas_bankjournal', sourcebillid: 8002, url: 'receipts/R-0002.pdf'}"));
            data.getJSONArray("standin_billticket").add(JSON.parse("{id: 3, billtype: 'cas_bankjournal', billid: 8002,"
                    + " json: {receiptId: 7002, seqNo: 'R-0002'}}"));
            data.getJSONObject("$files").put("receipts/R-0002.pdf", "bank receipt R-0002");
        }), PARAMS);
        assertEquals("3/100/1", task());
        assertEquals(Map.of("ref", "1/1/0", "refattach", "1/1/0", "elecreceipt", "2/2/0", "main", "2/2/0"), subtasks());
        Set<String> files = files(out);
        assertTrue(files.contains("R-0002.pdf") && files.contains("1001_bker_receiver_R-0002.xml") && !files.contains("ap_invoice_9101.pdf"),
                files.toString());
        String refbill = read(find(out, "refbill_ORG0101_2024-01_"));
        assertFalse(refbill.contains("9101"), refbill);
        String receipt = section(read(find(out, "bankReturn_ORG0101_2024-01_")), "<data><billid>7002</billid>");
        assertTrue(receipt.contains("<refbill><billid>gl_voucher1001</billid>") && receipt.contains("<name><![CDATA[R-0002.pdf]]></name>"),
                receipt);
    }

    /** Two extension plug-ins, registered next to the module's own attachment filter. */
    public static class FirstPlugin implements IBillMoreDataExtService, IThirdVoucherReceiptExtService, IAttachFilterExtService {
        @Override
        public Map<Long, Map<String, Object>> getBillMoreData(Map<String, Set<Long>> billtypeAndIds) {
            return Map.of(9001L, new HashMap<>(Map.of("a", "1", "k", "first")));
        }

        @Override
        public Map<Long, List<JSONObject>> getReceipt(List<Long> voucherIds) {
            return Map.of(1001L, List.of(JSON.parseObject("{receiptId: 1}")), 1002L, List.of(JSON.parseObject("{receiptId: 2}")));
        }

        @Override
        public List<QFilter> getAttachFilter() {
            return null;
        }

        @Override
        public List<QFilter> getProcessAttachFilter() {
            return List.of();
        }
    }

    public static class SecondPlugin extends FirstPlugin {
        static final QFilter PANEL = new QFilter("fattachmentpanel", "=", "attachmentpanel");

        @Override
        public Map<Long, Map<String, Object>> getBillMoreData(Map<String, Set<Long>> billtypeAndIds) {
            return Map.of(9001L, new HashMap<>(Map.of("b", "2", "k", "second")), 9101L, new HashMap<>(Map.of("c", "3")));
        }

        @Override
        public Map<Long, List<JSONObject>> getReceipt(List<Long> voucherIds) {
            return Map.of(1001L, List.of(JSON.parseObject("{receiptId: 3}")));
        }

        @Override
        public List<QFilter> getAttachFilter() {
            return List.of(PANEL);
        }
    }

    @Test
    void extensionResultsAreMergedAcrossPlugins() throws Exception {
        Path dir = Files.createTempDirectory("aef-ext");
        Path services = Files.createDirectories(dir.resolve("META-INF/services"));
        String plugins = FirstPlugin.class.getName() + "\n" + SecondPlugin.class.getName() + "\n";
        for (Class<?> type : List.of(IBillMoreDataExtService.class, IThirdVoucherReceiptExtService.class, IAttachFilterExtService.class)) {
            Files.writeString(services.resolve(type.getName()), plugins, StandardCharsets.UTF_8);
        }
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, getClass().getClassLoader())) {
            thread.setContextClassLoader(loader);
            // More data is merged field by field per bill, the later plug-in winning a field both give.
            assertEquals(Map.of(9001L, Map.of("a", "1", "b", "2", "k", "second"), 9101L, Map.of("c", "3")),
                    ElecreceiptUtils.findBillMoreData(Map.of("ap_finapbill", Set.of(9001L))));
            // A voucher's receipts from a later plug-in replace the earlier list whole.
            Map<Long, List<JSONObject>> receipts = ElecreceiptUtils.findExtReceiptJson(List.of(1001L, 1002L));
            assertEquals("{1001=[{\"receiptId\":3}], 1002=[{\"receiptId\":2}]}", new TreeMap<>(receipts).toString());
            // Attachment filters: the module's two, then the second plug-in's; null and empty lists add nothing.
            List<QFilter> filters = ElecreceiptUtils.getExtAttachFilter();
            assertEquals(3, filters.size());
            assertSame(SecondPlugin.PANEL, filters.get(2));
            assertEquals(2, ElecreceiptUtils.getExtProcessAttachFilter().size());
        } finally {
            thread.setContextClassLoader(before);
        }
    }

    /** The task row as status/percent/batch count. */
    private static String task() {
        DynamicObject task = JobRun.row("aef_task", "taskstatus,percent,batchcount", new QFilter("id", "=", 5001L));
        return task.getString("taskstatus") + "/" + task.getInt("percent") + "/" + task.getInt("batchcount");
    }

    /** Subtask counts (count/ok/failed) of the task's batch entries by classifier. */
    private static Map<String, String> subtasks() {
        Map<String, String> counts = new HashMap<>();
        DynamicObject task = BusinessDataServiceHelper.loadSingle(5001L, "aef_task");
        for (DynamicObject entry : task.getDynamicObjectCollection("taskentry")) {
            for (DynamicObject sub : entry.getDynamicObjectCollection("subtaskentry")) {
                counts.put(sub.getString("classifier"), sub.getInt("count") + "/" + sub.getInt("okcount") + "/" + sub.getInt("failcount"));
            }
        }
        return counts;
    }

    /** Voucher id → type of its archive record. */
    private static Map<Long, String> records() {
        Map<Long, String> records = new HashMap<>();
        for (DynamicObject row : JobRun.rows("aef_acelre", "billid,type", new QFilter("billtype", "=", "gl_voucher"))) {
            records.put(row.getLong("billid"), row.getString("type"));
        }
        return records;
    }

    /** Error log rows as "voucher id message", sorted. */
    private static List<String> errors() {
        List<String> errors = new ArrayList<>();
        for (DynamicObject row : JobRun.rows("aef_errorlog", "billid,errorinfo")) {
            errors.add(row.getLong("billid") + " " + row.getString("errorinfo"));
        }
        errors.sort(null);
        return errors;
    }

    /** Names of the files the repository received, the batch code in a name written {batch}. */
    private static Set<String> files(Path out) throws Exception {
        Set<String> names = new TreeSet<>();
        Path repository = out.resolve("repository");
        if (Files.isDirectory(repository)) {
            try (Stream<Path> walk = Files.walk(repository)) {
                walk.filter(p -> p.getNameCount() == repository.getNameCount() + 2)
                        .forEach(p -> names.add(p.getFileName().toString().replace(p.getParent().getFileName().toString(), "{batch}")));
            }
        }
        return names;
    }

    private static String batch(Path out) throws Exception {
        return find(out, "gl_voucher_ORG0101_2024-01_").getParent().getFileName().toString();
    }

    private static Path find(Path out, String namePrefix) throws Exception {
        try (Stream<Path> walk = Files.walk(out.resolve("repository"))) {
            return walk.filter(p -> p.getFileName().toString().startsWith(namePrefix)).findFirst().orElseThrow();
        }
    }

    private static String read(Path file) throws Exception {
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /** The element of a description that starts with the given pattern, up to its closing </data>. */
    private static String section(String xml, String start) {
        Matcher m = Pattern.compile(start + ".*?</data>").matcher(xml);
        return m.find() ? m.group() : "";
    }

    private static String pdfText(Path pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(new File(pdf.toString()))) {
            return new PDFTextStripper().getText(doc);
        }
    }

    /** The voucher data file as changed by the given edit. */
    private static Path variant(Consumer<JSONObject> edit) throws Exception {
        JSONObject data = JSON.parseObject(read(JobRun.data("voucher-task.json")), Feature.OrderedField);
        edit.accept(data);
        Path file = Files.createTempFile("aef-voucher", ".json");
        Files.writeString(file, data.toJSONString(), StandardCharsets.UTF_8);
        return file;
    }
}
