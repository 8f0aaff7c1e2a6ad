/*
 * Maps each requested account id to the name of its top-level ancestor within one account table.
 * It first loads every id-to-parent pair of the table in a single query. It then walks each
 * requested id up that map in memory. A second query fetches names for only the top ids found, so
 * the database is queried twice however many ids are passed.
 */
package kd.fi.aef.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 获取一级科目的工具类
 * <pre>
 * 示例:
 *     Map<Long, String> glAccountNumberBySubledger = getGlAccountNumberBySubledger(glVoucherEntryAcctSet, accountTable);
 * </pre>
 */
public class AccountUtil {

    /**
     * 获取一级科目
     * <pre>
     *     返回值 key 是输入的id, 值为一级科目的名称
     * </pre>
     *
     * @param accountIds 要求转换的科目
     * @param accountTableId 科目表id
     * @return 一级科目的名称, 可能为空
     */
    public static Map<Long, String> getGlAccountNumberBySubledger(Set<Long> accountIds, Long accountTableId) {
        // Delegates with useFullName false, so the short "name" field is returned rather than
        // "fullname".
        return getGlAccountNumberBySubledger(accountIds, accountTableId, false);
    }

    public static Map<Long, String> getGlAccountNumberBySubledger(Set<Long> accountIds, Long accountTableId, boolean useFullName) {
        Map<Long, String> idAndGlAccountName = new HashMap<>(accountIds.size());
        //查询所有相关子账户的父级ID
        Map<Long, Long> idAndParentId = new HashMap<>();
        // The whole table is loaded, not just accountIds, because the upward walk passes through
        // ancestors that are not among the requested ids.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getGlAccountNumberBySubledger", "bd_accountview", "id,parent.id parentid", new QFilter("accounttable", "=", accountTableId).toArray(), null)) {
            for (Row row : dataSet) {
                idAndParentId.put(row.getLong("id"), row.getLong("parentid"));
            }
        }
        //根据子账户ID，递归得到所有子账户最顶层的父级Id
        Map<Long, Long> idAndTopId = new HashMap<>(100);
        for (Long accountId : accountIds) {
            // An id missing from the table has no parent entry, so it maps to itself.
            Long parentId = getParentId(accountId, idAndParentId);
            idAndTopId.put(accountId, parentId);
        }
        // 根据topId得到对应的科目主数据名称
        String nameField = useFullName ? "fullname" : "name";
        Map<Long, String> topidAndName = new HashMap<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getTopAccountNumberBySubledger", "bd_accountview", "id," + nameField, new QFilter("id", "in", idAndTopId.values()).toArray(), null)) {
            for (Row row : dataSet) {
                topidAndName.put(row.getLong("id"), row.getString(nameField));
            }
        }
        //获得id与顶级科目名称的映射
        for (Map.Entry<Long, Long> entry : idAndTopId.entrySet()) {
            // The value is null when the top id had no row in the second query, for example an id
            // outside the given table.
            idAndGlAccountName.put(entry.getKey(), topidAndName.get(entry.getValue()));
        }
        return idAndGlAccountName;
    }

    /**
     * 寻找到最顶级的父级项目
     *
     * @param accountId        子项目
     * @param idAndParentIdMap 父级项目映射
     * @return 父级项目ID
     */
    private static Long getParentId(Long accountId, Map<Long, Long> idAndParentIdMap) {
        Long id = idAndParentIdMap.get(accountId);
        // A missing entry or a parent id of 0 ends the walk. For example, with 5->3 and 3->0, id 5
        // resolves to 3. Each step recurses once, so the parent links must not form a cycle.
        if (id == null || id == 0) {
            return accountId;
        }
        return getParentId(id, idAndParentIdMap);
    }
}
