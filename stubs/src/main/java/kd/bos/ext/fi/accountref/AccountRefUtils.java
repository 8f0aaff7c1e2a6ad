/* Stand-in of the finance account-table reference service: the account table in force for an org, book type and
   period is the table of the accounts the org's vouchers use (gl_voucher entries.account.accounttable) in that
   period, else in any period of that book type, else the table of the first account in bd_accountview; 0 when
   there is none. */
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountRefUtils {

    public static Long getCurPeriodAccountTableId(long org, long booktype, long period) {
        String table = "entries.account.accounttable.id";
        Long id = first("gl_voucher", table, new QFilter[] { new QFilter("org", "=", org),
                new QFilter("booktype", "=", booktype), new QFilter("period", "=", period) });
        if (id == null) {
            id = first("gl_voucher", table,
                    new QFilter[] { new QFilter("org", "=", org), new QFilter("booktype", "=", booktype) });
        }
        if (id == null) {
            id = first("bd_accountview", "accounttable.id", null);
        }
        return id == null ? 0L : id;
    }

    private static Long first(String entity, String field, QFilter[] filters) {
        for (DynamicObject row : QueryServiceHelper.query(entity, field, filters, "id")) {
            long id = row.getLong(field);
            if (id != 0L) {
                return id;
            }
        }
        return null;
    }
}
