/*
 * Stand-in of the platform's DispatchServiceHelper, the call into another application's service.
 * Each (cloud, app, service, method) route the module calls is answered by the stand-in class of
 * that application's service in package standin.apps, which computes the answer from rows of the
 * store. The fixed routes are matched first; then the ticket services named by aef_billconfig rows
 * (appid, servicename; cloud fi or tmc) and the write-back services named by aef_archivewriteconfig
 * rows (couldid, appid, writebackplugin). Any other route, or a known route called with another
 * number of arguments, throws a KDBizException naming it.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import standin.apps.AccountBalanceService;
import standin.apps.AssetCardListService;
import standin.apps.BankReceiptService;
import standin.apps.BillTicketService;
import standin.apps.BillWriteBackService;
import standin.apps.EvoucherService;
import standin.apps.JournalReportService;
import standin.apps.ReportPrintService;
import standin.apps.TaxDeclareService;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object[] a = args == null ? new Object[0] : args;
        switch (cloud + "/" + app + "/" + service + "." + method + "/" + a.length) {
            case "tmc/bei/viewreceipt.findReceiptIdByids/2":
                return BankReceiptService.findReceiptIdByids((String) a[0], (Set<Long>) a[1]);
            case "tmc/bei/viewreceipt.findReceiptUrlByIds/3":
                return BankReceiptService.findReceiptUrlByIds((String) a[0], (String) a[1], (Set<Long>) a[2]);
            case "tmc/bei/ElecBillArchive.getBizBillTicketList/2":
                return BankReceiptService.getBizBillTicketList((String) a[0], (Set<Long>) a[1]);
            case "fi/evp/BuildEvoucherService.getXbrlJsonList/4":
                return EvoucherService.getXbrlJsonList((Long) a[0], (Long) a[1], (Long) a[2], (List<String>) a[3]);
            case "fi/evp/BuildEvoucherService.getXbrlJsonList/1":
                return EvoucherService.getXbrlJsonList((List<String>) a[0]);
            case "fi/evp/BuildEvoucherService.callBackStatus/5":
                EvoucherService.callBackStatus((Long) a[0], (Long) a[1], (Long) a[2], (List<String>) a[3], (Boolean) a[4]);
                return null;
            case "fi/evp/BuildEvoucherService.callBackStatus/2":
                EvoucherService.callBackStatus((List<String>) a[0], (Boolean) a[1]);
                return null;
            case "taxc/bdtaxr/ArchiveService.createDeclareTempFile/5":
                return TaxDeclareService.createDeclareTempFile((Long) a[0], (String) a[1], (String) a[2], (String) a[3], (String) a[4]);
            case "fi/bcm/ReportPrintMsService.getPrintUrls/1":
                return ReportPrintService.getPrintUrls((Map<String, Object>) a[0]);
            case "fi/gl/AccountIdsByBalanceService.getAccountIdsByBalance/1":
                return AccountBalanceService.getAccountIdsByBalance((String) a[0]);
            case "fi/cas/JournalRptDataService.getJournalRptDataFileUrl/1":
                return JournalReportService.getJournalRptDataFileUrl((Map<String, Object>) a[0]);
            case "fi/fa/AssetListPrintService.printCardListRpt/1":
                return AssetCardListService.printCardListRpt((Map<String, Object>) a[0]);
            default:
                break;
        }
        if (("fi".equals(cloud) || "tmc".equals(cloud)) && "getBizBillTicketList".equals(method) && a.length == 2
                && BillTicketService.serves(app, service)) {
            return BillTicketService.getBizBillTicketList((String) a[0], (Set<Long>) a[1]);
        }
        if ("writeBack".equals(method) && a.length == 3 && BillWriteBackService.serves(cloud, app, service)) {
            return BillWriteBackService.writeBack((String) a[0], (String) a[1], (Set<Long>) a[2]);
        }
        throw new KDBizException("No stand-in for the service route " + cloud + "/" + app + "/" + service + "." + method
                + " with " + a.length + " argument(s)");
    }
}
