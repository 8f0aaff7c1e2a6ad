/*
 * Stand-in of the general-ledger application's balance service (cloud fi, app gl,
 * AccountIdsByBalanceService.getAccountIdsByBalance): the ids of the accounts that have balance rows
 * for an org, book type and period given by number, as a JSON array string. The balances are
 * gl_balance rows {org, booktype, period, account, beginlocal, debitlocal, creditlocal, endlocal};
 * account levels and parents come from bd_accountview.
 */
package standin.apps;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class AccountBalanceService {

    private AccountBalanceService() {
    }

    /**
     * The parameter JSON holds orgNumber, bookTypeNumber, periodNumber, noZeroBalance,
     * noZeroActivity and accountLevel. With accountLevel -1 the balance rows' own accounts are
     * answered; with a level n each account is replaced by its ancestor of level n (accounts of a
     * level up to n stay themselves), the amounts summed per resulting account. An account is left
     * out when at least one of the two flags is set and every set flag finds zero: noZeroBalance a
     * zero ending balance, noZeroActivity zero debit and zero credit.
     */
    public static String getAccountIdsByBalance(String paramJson) {
        JSONObject param = JSON.parseObject(paramJson);
        boolean noZeroBalance = param.getBooleanValue("noZeroBalance");
        boolean noZeroActivity = param.getBooleanValue("noZeroActivity");
        Integer levelParam = param.getInteger("accountLevel");
        int level = levelParam == null ? -1 : levelParam;

        Set<Long> orgIds = idsByNumber("bos_org", param.getString("orgNumber"));
        Set<Long> bookTypeIds = idsByNumber("bd_accountbookstype", param.getString("bookTypeNumber"));
        Set<Long> periodIds = idsByNumber("bd_period", param.getString("periodNumber"));
        if (orgIds.isEmpty() || bookTypeIds.isEmpty() || periodIds.isEmpty()) {
            return "[]";
        }
        QFilter[] filters = {new QFilter("org", "in", orgIds), new QFilter("booktype", "in", bookTypeIds),
            new QFilter("period", "in", periodIds)};
        Map<Long, BigDecimal[]> sums = new TreeMap<>();
        Map<Long, Long> rollUp = level > 0 ? ancestors(level) : new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_balance",
                "id,account,beginlocal,debitlocal,creditlocal,endlocal", filters)) {
            long account = row.getLong("account");
            if (account == 0) {
                continue;
            }
            Long target = rollUp.getOrDefault(account, account);
            BigDecimal[] sum = sums.computeIfAbsent(target, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
            sum[0] = sum[0].add(amount(row, "endlocal"));
            sum[1] = sum[1].add(amount(row, "debitlocal"));
            sum[2] = sum[2].add(amount(row, "creditlocal"));
        }
        StringBuilder json = new StringBuilder("[");
        for (Map.Entry<Long, BigDecimal[]> entry : sums.entrySet()) {
            BigDecimal[] sum = entry.getValue();
            boolean zeroBalance = sum[0].signum() == 0;
            boolean zeroActivity = sum[1].signum() == 0 && sum[2].signum() == 0;
            boolean drop = (noZeroBalance || noZeroActivity) && (!noZeroBalance || zeroBalance) && (!noZeroActivity || zeroActivity);
            if (!drop) {
                json.append(json.length() > 1 ? "," : "").append(entry.getKey());
            }
        }
        return json.append(']').toString();
    }

    private static Set<Long> idsByNumber(String entity, String number) {
        Set<Long> ids = new LinkedHashSet<>();
        if (!AppSupport.isBlank(number)) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[] {new QFilter("number", "=", number)})) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** Account id → its ancestor of the given level, for every account deeper than that level. */
    private static Map<Long, Long> ancestors(int level) {
        Map<Long, Long> parent = new HashMap<>();
        Map<Long, Integer> levels = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_accountview", "id,level,parent.id parentid", null)) {
            parent.put(row.getLong("id"), row.getLong("parentid"));
            levels.put(row.getLong("id"), row.getInt("level"));
        }
        Map<Long, Long> result = new HashMap<>();
        for (Long id : levels.keySet()) {
            Long current = id;
            // Climbs while deeper than the level; a broken chain keeps the last account reached.
            for (int guard = 0; levels.getOrDefault(current, 0) > level && guard < 100; guard++) {
                Long up = parent.get(current);
                if (up == null || up == 0 || !levels.containsKey(up)) {
                    break;
                }
                current = up;
            }
            result.put(id, current);
        }
        return result;
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
