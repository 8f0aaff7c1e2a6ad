/* Stand-in of the platform's serialization helper: JSON through fastjson (beans bound by name, unknown keys ignored),
   and Base64 of Java serialization for collections passed around as strings. Maps and lists come back with whole
   numbers as Long, since callers cast ids read from them to Long. */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class SerializationUtils {

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (Map.class.isAssignableFrom(type) || List.class.isAssignableFrom(type)) {
            return type.cast(longs(JSON.parse(json)));
        }
        return JSON.parseObject(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        if (!Map.class.isAssignableFrom(type) || json == null) {
            return JSON.parseArray(json, type);
        }
        return new ArrayList<>((List<T>) longs(JSON.parseArray(json)));
    }

    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof JSONObject) {
            ((JSONObject) value).replaceAll((k, v) -> longs(v));
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).replaceAll(SerializationUtils::longs);
        }
        return value;
    }

    public static String serializeToBase64(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalStateException("cannot serialize " + o, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot deserialize the given Base64 text", e);
        }
    }
}
