/* Stand-in of the platform's metadata access: the id of a form by its number, from the store's "bos_formmeta"
   rows (fields number and id). */
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MetadataDao {

    /** The form's id as text; "" when no form has that number. */
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter("number", "=", number).toArray());
        return row == null || row.get("id") == null ? "" : row.get("id").toString();
    }
}
