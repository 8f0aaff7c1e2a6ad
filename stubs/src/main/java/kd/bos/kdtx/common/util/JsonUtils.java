/* Stand-in of the platform's JSON helper: parses with fastjson. */
package kd.bos.kdtx.common.util;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    public static <T> T parseJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
