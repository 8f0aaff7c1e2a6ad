/*
 * Stand-in machinery shared by the other applications' service stand-ins (package standin.apps):
 * reading rows through the platform's query API, turning values into the shapes the callers expect,
 * rendering plain text lines into a PDF (through the print stand-in), and keeping files in the platform's temp-file cache
 * or reading them from its attachment file service (the data file's $files).
 */
package standin.apps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;


import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import standin.PrintPdf;

final class AppSupport {

    /** Seconds a generated file stays in the temp-file cache. */
    private static final int TEMP_FILE_TIMEOUT = 3600;


    private AppSupport() {
    }

    /** A Long from a number or numeric text; null for null or blank text. */
    static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    /** The Longs of a collection of numbers or numeric texts, in iteration order. */
    static Set<Long> longs(Collection<?> values) {
        Set<Long> result = new LinkedHashSet<>();
        if (values != null) {
            for (Object value : values) {
                Long id = toLong(value);
                if (id != null) {
                    result.add(id);
                }
            }
        }
        return result;
    }

    static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    /** Text of a value: decimals without exponent, dates as yyyy-MM-dd, null as "". */
    static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return format((Date) value, "yyyy-MM-dd");
        }
        return value.toString();
    }

    static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    static Date parseDate(String text) {
        if (isBlank(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
        } catch (java.text.ParseException e) {
            throw new KDBizException("Not a yyyy-MM-dd date: " + text);
        }
    }

    /** A row's JSON field as an object: JSON text is parsed, a map is copied, null gives {}. */
    @SuppressWarnings("unchecked")
    static JSONObject json(Object value) {
        if (value instanceof Map) {
            return new JSONObject((Map<String, Object>) value);
        }
        if (isBlank(value)) {
            return new JSONObject();
        }
        return JSON.parseObject(value.toString());
    }

    /** Rows loaded through the platform's BusinessDataServiceHelper.load. */
    static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        try {
            DynamicObject[] rows = BusinessDataServiceHelper.load(entity, fields, filters);
            return rows == null ? new DynamicObject[0] : rows;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDBizException("Loading " + entity + " failed: " + e.getMessage());
        }
    }

    /** Bytes of a file of the attachment file service, or null when it holds no such file. */
    static byte[] attachment(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            FileServiceFactory.getAttachmentFileService().download(path, out, null);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return out.toByteArray();
    }

    /** Keeps the bytes in the platform's temp-file cache and returns the URL it gives. */
    static String saveTemp(String fileName, byte[] data) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, data, TEMP_FILE_TIMEOUT);
    }

    /** The "configKey=..." part of a temp-file URL (the whole URL when it has none). */
    static String configKeyPart(String url) {
        int at = url.indexOf("configKey=");
        return at < 0 ? url : url.substring(at);
    }

    /** A temp-file URL relative to the domain context URL ("tempfile/download.do?configKey=..."). */
    static String relativeUrl(String url) {
        String domain = UrlService.getDomainContextUrl() + "/";
        if (url.startsWith(domain)) {
            return url.substring(domain.length());
        }
        int at = url.indexOf("configKey=");
        if (at >= 0) {
            return "tempfile/download.do?" + url.substring(at);
        }
        return url.startsWith("/") ? url.substring(1) : url;
    }

    /** A PDF of plain text lines, rendered as the print stand-in renders its pages. */
    static byte[] pdf(List<String> lines) {
        return PrintPdf.render(List.of(lines));
    }

    /** Left-aligned columns of the given widths, joined by two spaces. */
    static String columns(int[] widths, Object... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            String value = text(values[i]);
            if (i > 0) {
                sb.append("  ");
            }
            sb.append(value);
            if (i < widths.length) {
                for (int pad = value.length(); pad < widths[i]; pad++) {
                    sb.append(' ');
                }
            }
        }
        return sb.toString().replaceAll("\\s+$", "");
    }
}
