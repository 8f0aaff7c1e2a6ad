/*
 * Stand-in of the tax application's declaration archive service (cloud taxc, app bdtaxr,
 * ArchiveService.createDeclareTempFile): the declaration files of an organisation for a date range,
 * as a JSON array string. The declarations are standin_taxdeclare rows; each row's file is read from
 * the attachment file service (the data file's $files) at its filepath, kept in the temp-file cache,
 * and its cache URL answered as url. taxcode, taxname, taxpayername and taxnumber are always answered
 * (empty when the row has none), since the archive's description file reads them without a fallback.
 */
package standin.apps;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TaxDeclareService {

    /** Text fields always answered, empty when the row has none. */
    private static final String[] ALWAYS = {"taxcode", "taxname", "taxpayername", "taxnumber"};
    /** Optional text fields answered as they are when the row has them. */
    private static final String[] OPTIONAL = {"ssqarrstr", "fcreator", "fcreatetime", "fmodifier", "fmodifytime", "fauditor",
        "fauditdate"};

    private TaxDeclareService() {
    }

    /**
     * The declarations of the org whose start and end dates lie within [startDate, endDate]
     * (yyyy-MM-dd), and of the template type when one is given. The taxpayer filter (the archive
     * range JSON) is not applied.
     */
    public static String createDeclareTempFile(Long orgId, String startDate, String endDate, String templateType, String nsrxxFilter) {
        Date from = AppSupport.parseDate(startDate);
        Date to = AppSupport.parseDate(endDate);
        String fields = "id,billno,templatetype,period,startdate,enddate,filename,filepath," + String.join(",", ALWAYS) + ","
            + String.join(",", OPTIONAL);
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("standin_taxdeclare", fields,
                new QFilter[] {new QFilter("org", "=", orgId)}, "id")) {
            Date start = row.getDate("startdate");
            Date end = row.getDate("enddate");
            if (start == null || end == null || (from != null && start.before(from)) || (to != null && end.after(to))) {
                continue;
            }
            if (!AppSupport.isBlank(templateType) && !templateType.equals(row.getString("templatetype"))) {
                continue;
            }
            result.add(declaration(row, start, end));
        }
        return JSON.toJSONString(result);
    }

    private static Map<String, Object> declaration(DynamicObject row, Date start, Date end) {
        String path = row.getString("filepath");
        byte[] content = AppSupport.isBlank(path) ? null : AppSupport.attachment(path);
        if (content == null) {
            throw new KDBizException("standin_taxdeclare " + row.getLong("id") + ": no file at filepath \"" + path + "\" in $files");
        }
        String fileName = row.getString("filename");
        if (AppSupport.isBlank(fileName)) {
            fileName = path.substring(path.lastIndexOf('/') + 1);
        }
        String period = row.getString("period");
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", row.getLong("id"));
        map.put("billno", row.getString("billno"));
        map.put("period", AppSupport.isBlank(period) ? AppSupport.format(start, "yyyy-MM") : period);
        map.put("startdate", AppSupport.format(start, "yyyy-MM-dd"));
        map.put("enddate", AppSupport.format(end, "yyyy-MM-dd"));
        map.put("filename", fileName);
        map.put("url", AppSupport.saveTemp(fileName, content));
        for (String field : ALWAYS) {
            map.put(field, AppSupport.text(row.get(field)));
        }
        for (String field : OPTIONAL) {
            Object value = row.get(field);
            if (value != null) {
                map.put(field, AppSupport.text(value));
            }
        }
        return map;
    }
}
