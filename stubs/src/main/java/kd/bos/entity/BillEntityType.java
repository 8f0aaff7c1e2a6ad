/* Stand-in of the platform's bill metadata: adds the bill-number field (the schema's "billNo"). EntityMetadataCache
   hands out this type for every entity, so the callers' casts hold. */
package kd.bos.entity;

import standin.Schema;

public class BillEntityType extends MainEntityType {

    BillEntityType(Schema.Entity entity) {
        super(entity);
    }

    /** The bill-number field, e.g. "billno"; empty when the schema gives none. */
    public String getBillNo() {
        return entity.billNo();
    }
}
