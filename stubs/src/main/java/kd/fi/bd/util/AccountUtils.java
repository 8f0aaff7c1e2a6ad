/* Stand-in of the base-data account helper: accounts of an account table from bd_accountview. Accounts belong to
   the table, not to an org, and carry no validity dates here, so org and date do not narrow the result. A leaf
   account is one that no account of the same table names as its parent. */
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountUtils {

    public static List<Long> getLeafAccountIds(long org, long acctTableId, Date date) {
        List<Long> ids = new ArrayList<>();
        Set<Long> parents = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,parent.id parentid",
                new QFilter[] { new QFilter("accounttable", "=", acctTableId) }, "number")) {
            ids.add(row.getLong("id"));
            parents.add(row.getLong("parentid"));
        }
        ids.removeAll(parents);
        return ids;
    }

    public static List<Long> getAccountIds(long org, long acctTableId, Date date, QFilter... filters) {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("accounttable", "=", acctTableId));
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    all.add(f);
                }
            }
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id", all.toArray(new QFilter[0]), "number")) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
