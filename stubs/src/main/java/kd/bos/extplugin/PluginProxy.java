/* Stand-in of the platform's extension-point proxy: the implementations of an extension interface are those
   registered by Java ServiceLoader resources (META-INF/services/<interface name>); callReplace gives one result
   per implementation, in registration order (an empty list when none is registered). */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {
    private final Class<T> type;
    private final String extPointName;

    private PluginProxy(Class<T> type, String extPointName) {
        this.type = type;
        this.extPointName = extPointName;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(type, extPointName);
    }

    public <R> List<R> callReplace(Function<T, R> fn) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = type.getClassLoader();
        }
        List<R> results = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type, loader)) {
            results.add(fn.apply(plugin));
        }
        return results;
    }
}
