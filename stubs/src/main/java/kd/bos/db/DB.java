/* Stand-in of the platform's SQL access: statements run on the in-memory store (standin.Sql: table t_<entity>,
   column f<field>, fid the pk), and new long ids come from the store's id counter. */
package kd.bos.db;

import java.util.List;

import standin.Sql;
import standin.Store;

public class DB {

    public static void execute(DBRoute route, String sql, Object[] params) {
        Sql.execute(sql, params);
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> params) {
        for (Object[] row : params) {
            Sql.execute(sql, row);
        }
    }

    public static long genLongId(String tableName) {
        return Store.get().newId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().newId();
        }
        return ids;
    }
}
