/* Stand-in of the platform's metadata cache: entity metadata and table definitions from the stand-in's schema
   (standin.Schema; a table id is the entity's "tableId"). */
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import standin.Schema;
import standin.StoreTable;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return new BillEntityType(Schema.get().entity(entity));
    }

    /** The table of that id, or null when no entity of the schema has it. */
    public static TableDefine loadTableDefine(Long tableId) {
        return tableId == null ? null : StoreTable.of(tableId);
    }

    /** The main table of the entity (the callers pass the entity number twice). */
    public static TableDefine loadTableDefine(String entity, String entryOrEntity) {
        return StoreTable.of(entity);
    }
}
