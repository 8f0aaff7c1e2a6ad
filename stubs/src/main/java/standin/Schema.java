/* Stand-in machinery: the entity schema of the in-memory store, read from the classpath resources
   metadata/aef-entities.json, metadata/host-entities.json and metadata/app-entities.json (a missing one is
   skipped). Each is { "<entity>": { "name", "billNo", "mainOrg", "pkType", "tableId", "fields": {field: type},
   "entries": {entry: {"fields", "entries"}} } }. Types: string, long, int, decimal, date, boolean, ref:<entity>.
   "id" is implicit (entry rows also have "seq"). An entity not in the schema is still usable, with no declared
   fields. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class Schema {

    static final String[] RESOURCES = {
        "metadata/aef-entities.json", "metadata/host-entities.json", "metadata/app-entities.json"};

    private static volatile Schema instance;

    private final Map<String, Entity> entities = new ConcurrentHashMap<>();

    /** An entity, or the rows of one of its entries. */
    public static final class Entity {
        private final String name;
        private final String displayName;
        private final String billNo;
        private final String mainOrg;
        private final boolean stringPk;
        private final Long tableId;
        private final Map<String, String> fields = new LinkedHashMap<>();
        private final Map<String, Entity> entries = new LinkedHashMap<>();
        private final Entity parent;

        Entity(String name, JSONObject def, Entity parent) {
            this.name = name;
            this.parent = parent;
            this.displayName = def.getString("name");
            this.billNo = def.getString("billNo");
            this.mainOrg = def.getString("mainOrg");
            this.stringPk = "string".equalsIgnoreCase(def.getString("pkType"));
            this.tableId = def.getLong("tableId");
            JSONObject fieldDefs = def.getJSONObject("fields");
            if (fieldDefs != null) {
                for (String field : fieldDefs.keySet()) {
                    fields.put(field.toLowerCase(Locale.ROOT), fieldDefs.getString(field).trim());
                }
            }
            JSONObject entryDefs = def.getJSONObject("entries");
            if (entryDefs != null) {
                for (String entry : entryDefs.keySet()) {
                    String key = entry.toLowerCase(Locale.ROOT);
                    entries.put(key, new Entity(key, entryDefs.getJSONObject(entry), this));
                }
            }
        }

        /** The entity number (for entry rows the entry name). */
        public String name() {
            return name;
        }

        /** The display name; the entity number when the schema gives none. */
        public String displayName() {
            return displayName == null ? name : displayName;
        }

        public String billNo() {
            return billNo == null ? "" : billNo;
        }

        /** The main-org field; empty when none. */
        public String mainOrg() {
            return mainOrg == null ? "" : mainOrg;
        }

        /** The BOTP table id; null when the schema gives none. */
        public Long tableId() {
            return tableId;
        }

        public boolean stringPk() {
            return stringPk;
        }

        /** The entity owning this entry; null for an entity. */
        public Entity parent() {
            return parent;
        }

        /** The declared type of a field (lower case), "long" for id, "int" for an entry row's seq; null if
         *  not declared. */
        public String fieldType(String field) {
            String type = fields.get(field);
            if (type == null && "id".equals(field)) {
                return stringPk ? "string" : "long";
            }
            if (type == null && "seq".equals(field) && parent != null) {
                return "int";
            }
            return type;
        }

        /** The entity a reference field points to; null when the field is no reference. */
        public String refEntity(String field) {
            String type = fields.get(field);
            return type != null && type.startsWith("ref:") ? type.substring(4).trim() : null;
        }

        public Map<String, String> fields() {
            return Collections.unmodifiableMap(fields);
        }

        /** The entry of that name (lower case), or null. */
        public Entity entry(String entry) {
            return entries.get(entry);
        }

        public Map<String, Entity> entries() {
            return Collections.unmodifiableMap(entries);
        }
    }

    public static Schema get() {
        if (instance == null) {
            synchronized (Schema.class) {
                if (instance == null) {
                    instance = new Schema();
                }
            }
        }
        return instance;
    }

    private Schema() {
        for (String resource : RESOURCES) {
            JSONObject defs = read(resource);
            for (String entity : defs.keySet()) {
                String key = entity.toLowerCase(Locale.ROOT);
                entities.put(key, new Entity(key, defs.getJSONObject(entity), null));
            }
        }
    }

    private static JSONObject read(String resource) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Schema.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                return new JSONObject();
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /** The entity of that number; one with no declared fields when the schema does not list it. */
    public Entity entity(String entity) {
        String key = entity.toLowerCase(Locale.ROOT);
        return entities.computeIfAbsent(key, k -> new Entity(k, new JSONObject(), null));
    }

    /** The entity whose tableId is that id, or null. */
    public String entityOfTableId(long tableId) {
        for (Entity e : entities.values()) {
            if (e.tableId != null && e.tableId == tableId) {
                return e.name;
            }
        }
        return null;
    }
}
