/*
 * Stand-in of the bill write-back services of other applications that an aef_archivewriteconfig row
 * names (couldid / appid / writebackplugin), method writeBack(archiveType, billType, ids): the
 * owning application marks its bills archived ("1") or no longer archived ("0"). Here that is the
 * boolean field isarchive on the bill rows of entity billType. The answer is {"code":"0000"} when
 * every asked bill was updated; with no ids, or an id that is no bill row of billType, nothing is
 * updated and the answer is {"code":"1001","message":...} naming the bill type and the missing ids.
 */
package standin.apps;

import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BillWriteBackService {

    private BillWriteBackService() {
    }

    /** True when an aef_archivewriteconfig row names this cloud, app and plug-in. */
    public static boolean serves(String cloud, String app, String plugin) {
        return QueryServiceHelper.exists("aef_archivewriteconfig", new QFilter[] {new QFilter("couldid", "=", cloud),
                new QFilter("appid", "=", app), new QFilter("writebackplugin", "=", plugin)});
    }

    public static String writeBack(String archiveType, String billType, Set<Long> billIds) {
        boolean archived = "1".equals(archiveType);
        Set<Long> missing = new TreeSet<>(AppSupport.longs(billIds));
        DynamicObject[] rows = AppSupport.load(billType, "id,isarchive",
                new QFilter[] {new QFilter("id", "in", missing)});
        for (DynamicObject row : rows) {
            missing.remove(row.getLong("id"));
        }
        if (rows.length == 0 || !missing.isEmpty()) {
            String message = rows.length == 0 && missing.isEmpty() ? "no " + billType + " bills given"
                    : "no " + billType + " bill with id " + missing;
            return "{\"code\":\"1001\",\"message\":" + JSON.toJSONString("Write-back refused: " + message + ".") + "}";
        }
        for (DynamicObject row : rows) {
            row.set("isarchive", archived);
        }
        SaveServiceHelper.save(rows);
        return "{\"code\":\"0000\"}";
    }
}
