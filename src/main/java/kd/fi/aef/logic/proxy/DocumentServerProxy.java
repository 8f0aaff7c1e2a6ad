/*
 * Finds the document-server handler of an upload way. Each lookup makes a new handler, since a
 * handler keeps the state of one run (its server URLs). Upload way "1" is the image server, "2"
 * FTP, and "3", "5" and "6" are the archive repository. A third-party handler (upload way "4") is registered by class name under the
 * account id plus "4" on each lookup; a blank name registers nothing, and a name that is not a
 * handler class fails. An unknown key gives null.
 */
package kd.fi.aef.logic.proxy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.output.impl.DowJonesDocumentServerHandler;
import kd.fi.aef.logic.output.impl.FPYDocumentServerHandler;
import kd.fi.aef.logic.output.impl.FtpDocumentServerHandler;

/**
 * 文档处理器代理
 */
public class DocumentServerProxy {

    private static final Map<String, Class<? extends IDocumentServerHandler>> HANDLERS = new ConcurrentHashMap<>(16);

    static {
        HANDLERS.put("1", DowJonesDocumentServerHandler.class);
        HANDLERS.put("2", FtpDocumentServerHandler.class);
        HANDLERS.put("3", FPYDocumentServerHandler.class);
        HANDLERS.put("5", FPYDocumentServerHandler.class);
        HANDLERS.put("6", FPYDocumentServerHandler.class);
    }

    public static IDocumentServerHandler getDocumentServer(String key) throws Exception {
        Class<? extends IDocumentServerHandler> handlerClass = HANDLERS.get(key);
        return handlerClass == null ? null : handlerClass.getDeclaredConstructor().newInstance();
    }

    public static void registerThirdPlugin(String key, String className) throws Exception {
        if (StringUtils.isNotBlank(className)) {
            HANDLERS.put(key, Class.forName(className.trim()).asSubclass(IDocumentServerHandler.class));
        }
    }
}
