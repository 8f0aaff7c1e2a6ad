/* Stand-in of the platform's BOTP metadata service: the table of a table id, from the schema's "tableId". */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.TableDefine;
import standin.StoreTable;

public class ConvertMetaServiceHelper {

    /** The table of that id, or null when no entity of the schema has it. */
    public static TableDefine loadTableDefine(long tableId) {
        return StoreTable.of(tableId);
    }
}
