/* Stand-in of the platform's operation service: executeOperate runs an operation of an entity on data objects or
   pks. An operation registered in the classpath resource metadata/operations.json
   ({ "<entity>": { "<operation key>": "<plug-in class>" } }) runs that plug-in (an AbstractOperationServicePlugIn);
   an unregistered "delete" deletes the rows with those pks; any other unregistered operation is refused. */
package kd.bos.servicehelper.operation;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.ExecuteOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class OperationServiceHelper {
    private static final String REGISTRY = "metadata/operations.json";
    private static volatile Map<String, Map<String, String>> registry;

    public static OperationResult executeOperate(String opKey, String entity, Object[] dataOrPks, OperateOption option) {
        if (option == null) {
            option = OperateOption.create();
        }
        List<Object> pks = new ArrayList<>();
        if (dataOrPks != null) {
            for (Object o : dataOrPks) {
                if (o instanceof DynamicObject) {
                    Object pk = ((DynamicObject) o).getPkValue();
                    if (pk != null && !(pk instanceof Number && ((Number) pk).longValue() == 0L)) {
                        pks.add(pk);
                    }
                } else if (o != null) {
                    pks.add(o);
                }
            }
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        String pluginClass = registry().getOrDefault(entity, Map.of()).get(opKey);
        if (pluginClass != null) {
            AbstractOperationServicePlugIn plugIn;
            try {
                plugIn = (AbstractOperationServicePlugIn) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create operation plug-in " + pluginClass, e);
            }
            plugIn.initialize(entity, opKey, option, result);
            plugIn.executeOperation(new ExecuteOperationArgs(pks));
            return result;
        }
        if ("delete".equals(opKey)) {
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", pks)});
            result.setBillCount(pks.size());
            return result;
        }
        throw new KDBizException("operation " + opKey + " of " + entity + " is not registered");
    }

    private static Map<String, Map<String, String>> registry() {
        Map<String, Map<String, String>> r = registry;
        if (r == null) {
            r = new HashMap<>();
            try {
                Enumeration<URL> urls = OperationServiceHelper.class.getClassLoader().getResources(REGISTRY);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        for (String e : json.keySet()) {
                            JSONObject ops = json.getJSONObject(e);
                            Map<String, String> m = r.computeIfAbsent(e, k -> new HashMap<>());
                            for (String op : ops.keySet()) {
                                m.put(op, ops.getString(op));
                            }
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("cannot read " + REGISTRY, e);
            }
            registry = r;
        }
        return r;
    }
}
