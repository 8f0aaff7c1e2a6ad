/* Stand-in machinery: the store's TableDefine; a table is an entity's main table, its id the schema's "tableId". */
package standin;

import kd.bos.entity.botp.runtime.TableDefine;

public final class StoreTable extends TableDefine {

    private final long tableId;
    private final String entity;

    private StoreTable(long tableId, String entity) {
        this.tableId = tableId;
        this.entity = entity;
    }

    /** The table of that id, or null when no entity has it. */
    public static TableDefine of(long tableId) {
        String entity = Schema.get().entityOfTableId(tableId);
        return entity == null ? null : new StoreTable(tableId, entity);
    }

    /** The main table of the entity (table id 0 when the schema gives none). */
    public static TableDefine of(String entity) {
        return new StoreTable(idOf(entity), Schema.get().entity(entity).name());
    }

    /** The entity's table id; 0 when the schema gives none. */
    public static long idOf(String entity) {
        Long id = Schema.get().entity(entity).tableId();
        return id == null ? 0L : id;
    }

    @Override
    public long getTableId() {
        return tableId;
    }

    @Override
    public String getEntityNumber() {
        return entity;
    }
}
