/* Stand-in machinery: the one in-memory store of the platform stand-in. It holds the rows of each entity
   (StoreObjects by pk), the request context and the attachment files of the data file, and the id counter. All
   access is synchronised on the store. Rows are read and written through the platform API (Query, Sql and the
   service helpers); a write is recorded in the current thread's transaction (StoreTx).

   The data file (JSON): top-level keys are entity names, each a list of rows; a reference field holds the
   referenced pk, an entry field a list of rows; dates are "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". "$context" is
   the request context ({userId, userName, accountId, tenantId}); "$files" maps a path to its content, plain UTF-8
   text, or "base64:" followed by the Base64 of the bytes. Rows without id (and entry rows without id or seq) get
   them on loading, and every entry the schema declares is present (empty when not given). */
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {

    private static final Store INSTANCE = new Store();
    private static final long FIRST_ID = 1_000_000L;
    private static final String BASE64 = "base64:";

    private final Map<String, LinkedHashMap<Object, StoreObject>> tables = new LinkedHashMap<>();
    private final Map<String, Object> context = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final AtomicLong lastId = new AtomicLong(FIRST_ID);

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tables.clear();
        context.clear();
        files.clear();
        lastId.set(FIRST_ID);
    }

    public void load(Path dataFile) {
        try {
            loadJson(Files.readString(dataFile, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataFile, e);
        }
    }

    public synchronized void loadJson(String json) {
        clear();
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        List<StoreObject> loaded = new ArrayList<>();
        for (String key : data.keySet()) {
            if (key.equals("$context")) {
                JSONObject ctx = data.getJSONObject(key);
                for (String k : ctx.keySet()) {
                    context.put(k, plain(ctx.get(k)));
                }
            } else if (key.equals("$files")) {
                JSONObject fileMap = data.getJSONObject(key);
                for (String path : fileMap.keySet()) {
                    String content = fileMap.getString(path);
                    files.put(path, content.startsWith(BASE64)
                            ? Base64.getDecoder().decode(content.substring(BASE64.length()).trim())
                            : content.getBytes(StandardCharsets.UTF_8));
                }
            } else {
                Schema.Entity type = Schema.get().entity(key);
                table(type.name());
                for (Object row : data.getJSONArray(key)) {
                    loaded.add(fromJson(type, (JSONObject) row));
                }
            }
        }
        for (StoreObject row : loaded) {
            raiseLastId(row);
        }
        for (StoreObject row : loaded) {
            assignIds(row);
            table(row.type.name()).put(key(row.type, row.getPkValue()), row);
        }
    }

    private static StoreObject fromJson(Schema.Entity type, JSONObject json) {
        StoreObject row = new StoreObject(type);
        for (String field : json.keySet()) {
            Object value = json.get(field);
            if (value instanceof JSONArray) {
                Schema.Entity entry = type == null ? null : type.entry(field.toLowerCase(Locale.ROOT));
                DynamicObjectCollection rows = entry == null ? new DynamicObjectCollection() : new StoreCollection(entry);
                for (Object r : (JSONArray) value) {
                    rows.add(fromJson(entry, (JSONObject) r));
                }
                row.values.put(field.toLowerCase(Locale.ROOT), rows);
            } else {
                row.set(field, plain(value));
            }
        }
        if (type != null) {
            for (Map.Entry<String, Schema.Entity> entry : type.entries().entrySet()) {
                row.values.putIfAbsent(entry.getKey(), new StoreCollection(entry.getValue()));
            }
        }
        return row;
    }

    /** Integral JSON numbers as Long, other numbers as BigDecimal. */
    private static Object plain(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigInteger) {
            return ((BigInteger) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    private void raiseLastId(StoreObject row) {
        Object id = row.getPkValue();
        if (id instanceof Long) {
            lastId.accumulateAndGet((Long) id, Math::max);
        }
        for (Object v : row.values.values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    raiseLastId((StoreObject) r);
                }
            }
        }
    }

    /** Gives the row (and its entry rows, at any depth) an id where it has none, and entry rows their seq. */
    private void assignIds(StoreObject row) {
        if (StoreObject.emptyPk(row.getPkValue())) {
            row.set("id", newId());
        }
        for (Object v : row.values.values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    seq++;
                    if (StoreObject.emptyPk(r.get("seq"))) {
                        r.set("seq", seq);
                    }
                    assignIds((StoreObject) r);
                }
            }
        }
    }

    public synchronized void write(Path file) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (!context.isEmpty()) {
            out.put("$context", context);
        }
        for (Map.Entry<String, LinkedHashMap<Object, StoreObject>> table : tables.entrySet()) {
            List<Object> rows = new ArrayList<>();
            for (StoreObject row : table.getValue().values()) {
                rows.add(toJson(row));
            }
            out.put(table.getKey(), rows);
        }
        if (!files.isEmpty()) {
            Map<String, String> fileMap = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                fileMap.put(f.getKey(), fileText(f.getValue()));
            }
            out.put("$files", fileMap);
        }
        String json = JSON.toJSONString(out, SerializerFeature.PrettyFormat,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteBigDecimalAsPlain);
        try {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, json + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + file, e);
        }
    }

    private static Map<String, Object> toJson(StoreObject row) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(toJson((StoreObject) r));
                }
                v = rows;
            } else if (v instanceof Date) {
                String text = StoreValues.formatDate((Date) v);
                v = text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
            }
            if (v != null) {
                json.put(e.getKey(), v);
            }
        }
        return json;
    }

    /** The file's UTF-8 text when it is text, else "base64:" and its Base64. */
    private static String fileText(byte[] data) {
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
            if (!text.startsWith(BASE64) && text.chars().noneMatch(c -> c < 32 && c != '\n' && c != '\r' && c != '\t')) {
                return text;
            }
        } catch (CharacterCodingException e) {
            // binary content
        }
        return BASE64 + Base64.getEncoder().encodeToString(data);
    }

    /** The "$context" object of the data file (keys userId, userName, accountId, tenantId). */
    public synchronized Map<String, Object> context() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(context));
    }

    /** The "$files" content at that path, or null. */
    public synchronized byte[] file(String path) {
        byte[] data = files.get(path);
        return data == null ? null : data.clone();
    }

    /** A new id, unique within the run and above every id loaded. */
    public long newId() {
        return lastId.incrementAndGet();
    }

    // ---- rows (Query, Sql and the service helpers) ----

    private LinkedHashMap<Object, StoreObject> table(String entity) {
        return tables.computeIfAbsent(entity.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
    }

    private static Object key(Schema.Entity type, Object pk) {
        return StoreObject.pk(pk, type);
    }

    /** The stored rows of the entity, in order (live objects: read them under the store's lock only). */
    synchronized List<StoreObject> rows(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    /** The stored row of that pk, or null (a live object, as rows()). */
    synchronized StoreObject row(String entity, Object pk) {
        return StoreObject.emptyPk(pk) ? null : table(entity).get(key(Schema.get().entity(entity), pk));
    }

    /** Upsert by pk. A new object (and new entry rows) get ids, which are set on the given object too; a stored
     *  row keeps the values the given object does not carry. */
    public synchronized void save(StoreObject object) {
        if (object.type == null || object.type.parent() != null) {
            throw new IllegalArgumentException("not an entity object: " + object);
        }
        assignIds(object);
        StoreObject stored = row(object.type.name(), object.getPkValue());
        StoreObject merged = stored == null ? new StoreObject(object.type) : stored.copy();
        for (Map.Entry<String, Object> e : object.values.entrySet()) {
            merged.values.put(e.getKey(), StoreObject.detach(e.getValue()));
        }
        put(merged);
    }

    /** Replaces (or adds) the whole row, recording the previous one in the current transaction. */
    synchronized void put(StoreObject row) {
        String entity = row.type.name();
        Object pk = key(row.type, row.getPkValue());
        StoreObject previous = table(entity).put(pk, row);
        StoreTx tx = StoreTx.current();
        if (tx != null) {
            tx.record(entity, pk, previous);
        }
    }

    public synchronized void delete(String entity, Object pk) {
        Schema.Entity type = Schema.get().entity(entity);
        Object key = key(type, pk);
        StoreObject previous = table(type.name()).remove(key);
        StoreTx tx = StoreTx.current();
        if (previous != null && tx != null) {
            tx.record(type.name(), key, previous);
        }
    }

    /** Puts back the rows recorded by a transaction, last write first. */
    synchronized void undo(List<Object[]> log) {
        for (int i = log.size() - 1; i >= 0; i--) {
            Object[] entry = log.get(i);
            if (entry[2] == null) {
                table((String) entry[0]).remove(entry[1]);
            } else {
                table((String) entry[0]).put(entry[1], (StoreObject) entry[2]);
            }
        }
    }
}
