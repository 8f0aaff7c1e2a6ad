/* Stand-in of the platform's entity metadata, read from the stand-in's schema (standin.Schema): the entity
   number, its display name, its main-org field, and new empty objects of it. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import standin.Schema;
import standin.StoreObject;

public class MainEntityType {

    final Schema.Entity entity;

    MainEntityType(Schema.Entity entity) {
        this.entity = entity;
    }

    /** A new DynamicObject of this entity: no id yet, every entry collection present and empty. */
    public Object createInstance() {
        return StoreObject.create(entity);
    }

    public String getName() {
        return entity.name();
    }

    public LocaleString getDisplayName() {
        return new LocaleString(entity.displayName());
    }

    /** The main-org field, e.g. "org"; empty when the entity has none. */
    public String getMainOrg() {
        return entity.mainOrg();
    }
}
