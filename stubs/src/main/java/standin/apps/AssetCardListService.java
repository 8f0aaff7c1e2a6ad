/*
 * Stand-in of the fixed-asset application's card list print service (cloud fi, app fa,
 * AssetListPrintService.printCardListRpt): a PDF of the financial cards (fa_card_fin rows) of each
 * asked org, depreciation use and period, kept in the temp-file cache; the answer is the set of
 * "configKey=..." URLs (empty when there are no cards). Unaudited cards (billstatus below "C") are
 * left out unless includeUnAudit, cleared cards (isclear true) unless includeClearCard.
 */
package standin.apps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AssetCardListService {

    private static final int[] WIDTHS = {16, 16, 30, 16};

    private AssetCardListService() {
    }

    /**
     * Reads org (list of org ids), depreuseId, periodId, includeClearCard and includeUnAudit; the
     * print template, the language, the period type and endperiod are not used.
     */
    public static Set<String> printCardListRpt(Map<String, Object> param) {
        Long depreuseId = AppSupport.toLong(param.get("depreuseId"));
        Long periodId = AppSupport.toLong(param.get("periodId"));
        boolean includeClearCard = Boolean.TRUE.equals(param.get("includeClearCard"));
        boolean includeUnAudit = Boolean.TRUE.equals(param.get("includeUnAudit"));
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,number,name", new QFilter[] {new QFilter("id", "=", periodId)});
        String periodNumber = period == null ? String.valueOf(periodId) : period.getString("number");

        Set<String> urls = new LinkedHashSet<>();
        for (Long orgId : AppSupport.longs((Collection<?>) param.get("org"))) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("org", "=", orgId));
            filters.add(new QFilter("period", "=", periodId));
            if (depreuseId != null && depreuseId > 0) {
                filters.add(new QFilter("depreuse", "=", depreuseId));
            }
            if (!includeUnAudit) {
                filters.add(new QFilter("billstatus", ">=", "C"));
            }
            List<String> lines = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : QueryServiceHelper.query("fa_card_fin",
                    "id,billno,realcard.number assetnumber,realcard.assetname assetname,originalval,isclear",
                    filters.toArray(new QFilter[0]), "id")) {
                if (!includeClearCard && row.getBoolean("isclear")) {
                    continue;
                }
                BigDecimal value = row.getBigDecimal("originalval");
                total = value == null ? total : total.add(value);
                lines.add(AppSupport.columns(WIDTHS, row.get("billno"), row.get("assetnumber"), row.get("assetname"), value));
            }
            if (lines.isEmpty()) {
                continue;
            }
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,name", new QFilter[] {new QFilter("id", "=", orgId)});
            String orgNumber = org == null ? String.valueOf(orgId) : org.getString("number");
            List<String> page = new ArrayList<>();
            page.add("Asset card list");
            page.add("Org: " + orgNumber + (org == null ? "" : " " + org.getString("name")));
            page.add("Period: " + periodNumber + (period == null ? "" : " " + period.getString("name")));
            page.add("Depreciation use: " + (depreuseId == null ? "" : depreuseId));
            page.add("");
            page.add(AppSupport.columns(WIDTHS, "Card no", "Asset no", "Asset name", "Original value"));
            page.addAll(lines);
            page.add(AppSupport.columns(WIDTHS, "Total", "", "", total));
            String fileName = "fa_rpt_card_" + orgNumber + "_" + periodNumber + ".pdf";
            urls.add(AppSupport.configKeyPart(AppSupport.saveTemp(fileName, AppSupport.pdf(page))));
        }
        return urls;
    }
}
