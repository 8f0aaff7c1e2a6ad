/*
 * Computes the MD5 digest that goes with every file sent to the archive repository, as 32
 * lower-case hex characters. An empty array has a digest too; a null array gives "".
 */
package kd.fi.aef.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.google.common.io.BaseEncoding;

/**
 * 档案仓库操作工具类
 */
public class FpyOperateUtil {

    /**
     * 文件MD5
     */
    public static String fileMD5(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            return BaseEncoding.base16().lowerCase().encode(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
