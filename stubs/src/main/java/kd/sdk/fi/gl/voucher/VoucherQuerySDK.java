/* Stand-in of the general-ledger voucher query SDK: a query over gl_voucher (one row per entry when entry fields
   are selected, ordered by voucher id and entry seq) for the given voucher ids, with the caller's select list,
   e.g. "id, entries.account.number accountcode, ..., entries.assgrp.display accountdimensions". */
package kd.sdk.fi.gl.voucher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherQuerySDK {

    /** filters: further conditions (may be null); orderBy: null means "id,entries.seq". */
    public static DataSet queryByIds(Set<Long> ids, QFilter[] filters, String selectFields, String orderBy) {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("id", "in", ids));
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    all.add(f);
                }
            }
        }
        String order = orderBy != null ? orderBy
                : (selectFields != null && selectFields.contains("entries.") ? "id,entries.seq" : "id");
        return QueryServiceHelper.queryDataSet("VoucherQuerySDK.queryByIds", "gl_voucher", selectFields,
                all.toArray(new QFilter[0]), order);
    }
}
