/*
 * Reads aef system parameters by key, first from a shared distributed cache and, on a miss, from
 * the aef_sysparam table, whose value is then cached. The typed getters build on get and fall back
 * to a default only when no value exists in either place. put and remove change only the cache and
 * never the table. The public constants are the key names that other code passes in.
 */
package kd.fi.aef.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;

/**
 * aef模块系统参数配置
 */
public class SysParamConfig {

    /**
     * Created once in the static initializer from the sysparam cache module; it holds parameter
     * values under their trimmed keys and is shared by all callers.
     */
    private static final DistributeCache cache;
    private static final Log logger = LogFactory.getLog(SysParamConfig.class);

    static {
        cache = CacheHelper.getDistributeCache(CacheModule.sysparam);
    }

    /**
     * Entity and field names that get uses when the cache has no value: the row whose key field
     * equals the key supplies the value field.
     */
    private static final String ENTITYNAME = "aef_sysparam";
    private static final String KEY = "key";
    private static final String VALUE = "value";

    public static final String LOCKTIME = "locktime";
    public static final String BATCHNUM = "batchnum";

    public static final String ELECTRONIC_INVOICE_BATCHNUM = "electronic_invoice_batchnum";

    /**
     * 归档日志是否打印(日志调试方式)
     */
    public static final String ISPRINTLOG = "isprintlog";
    public static final String ISSPLITBOOK = "issplitbook";
    /**
     *归档日志删除天数
     */
    public static final String LOGCLEARDAY = "logclearday";
    /**
     *是否一张凭证多个快照标识
     */
    public static final String MULTARCHIVE = "multarchive";
    /**
     *按归档仓库、合作组织、会计主体、税收分类导出税控发票
     */
    public static final String EXPORTVAT = "exportvat";
    /**
     *是否存在应收应付报表还是明细表
     */
    public static final String HASINVOICEBILL = "hasinvoicebill";

    /**
     * 是否校验XBRL路径
     */
    public static final String ISCHECKXBRLURL = "ischeckxbrlurl";

    public static final String SUPPORT_FI_ARCHIVE_NEW = "support_fi_archive_new";

    public static final String EXT_HANDLEIMPL_PATH = "ext_handleimpl_path";

    /**
     * 是否需要回写状态
     */
    public static final String NEEDWRITEBACKSTATUS = "needwritebackstatus";

    public static final String GXERPARCHIVEKEY="gxerparchivekey";

    public static final String GXWEBIPPORT="gxwebipport";
    public static final String GXARCHIVEFILEPATH="gxarchivefilepath";
    public static final String ARCHIVEENTRY="archiveentry";

    /**
     * 归档到星瀚
     */
    public static final String ARCHIVETOXINGHAN="archivetoxinghan";

    public static final String SUPPORT_GL_RPT_GENERALLEDGER_NEW = "support_gl_rpt_generalledger_new";

    public static final String FINDDIRTSOURCEBILLS = "findDirtSourceBills";

    public static final String FINDSOURCEBILLS = "findSourceBills";

    public static final String FINDTARGETBILLS = "findTargetBills";

    /**
     * 使用业务单据附件路径归档
     */
    public static final String ARCHIVEBYFILEPATH = "archivebyfilepath";
    /**
     * 是否控制账期选择
     */
    public static final String CONTROLPERIODSELECT = "controlperiodselect";
    /**
     * 多线程归档的线程数量
     */
    public static final String ARCHIVETHREADSIZE = "archivethreadsize";
    /**
     * 固定资产档案
     */
    public static final String ARCHIVEFAINITFINCARD = "archivefainitfincard";
    /**
     * 固定资产台账是否包含已清理卡片
     */
    public static final String KEY_ISINCLUDECLEARCARD = "fi.aef.archive.farptcard.isIncludeClearCard";
    /**
     * 固定资产台账是否包含未审核卡片
     */
    public static final String KEY_ISINCLUDEUNAUDIT = "fi.aef.archive.farptcard.isIncludeUnAudit";
    public static final String KEY_CDATA_FIELDS = "fi.aef.archive.cdatafield";

    /**
     * 归档可控组织最大数量
     */
    public static final String ARCHIVEORGSLIMITSIZE = "fi.aef.archive.archiveorgslimitsize";
    /**
     * 归档可控组织最大数量允许的上限
     */
    public static final int ARCHIVEORGSLIMITMAXSIZE = 1000;
    /**
     * 归档处理文件时最大的耗时时间
     */
    public static final String ARCHIVE_FILE_SAVE_TIMEOUT = "archivefilesavetimeout";

    /**
     * 不同的bcm体系对应不同的报表类型  例如 月报 季报 年报   这里默认会设置  MRpt QRpt ARpt
     */
    public static final String BCMSCENETYPE = "bcmSceneType";

    /**
     * 是否合并报表归档检查权限
     */
    public static final String IS_MERGE_RPT_ARCHIVE_CHECK_AUTH = "isMergeRptArchiveCheckAuth";

    public static final String SKIP_BALANCE_QUERY = "skipBalanceQuery";

    /**
     * 科目是否按照全名存储
     */
    public static final String ARCHIVE_BY_ACCT_FULLNAME ="isarchivebyacctfullname";

    /**
     * 总账科目级次上限
     */
    public static final String GENERALLEDGER_ACCOUNT_LEVEL ="generalledger_account_level";

    /**
     * 根据key 获取值
     */
    public static String get(String key) {
        // 去除KEY前后的空格
        key = key.trim();

        // The key was trimmed above, so padded and unpadded keys share one entry. A cached value
        // is returned without touching the table.
        String value = cache.get(key);
        // Only a value from a found row is cached. A key that is absent from the table is never
        // cached, so every get for it queries the table again and returns null.
        if (null == value) {
            // 从中间表中读取
            final DynamicObject sysParam = QueryServiceHelper.queryOne(ENTITYNAME, VALUE, new QFilter[] {new QFilter(KEY, "=", key)});
            if (null != sysParam) {
                value = sysParam.getString(VALUE);
                // put到cache中
                cache.put(key, value);
            }

        }
        return value;
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        // Only a missing value yields the default; any stored text other than "true", in any
        // letter case, parses to false.
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key);
        // A stored value that is not a decimal integer makes Integer.parseInt throw
        // NumberFormatException instead of returning the default.
        if (value == null) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    /**
     * 移除指定缓存
     */
    public static void remove(String key) {
        // Drops only the cached copy, so the next get reloads the value from the table. Unlike in
        // get, the key is not trimmed here.
        cache.remove(key);
    }

    public static void put(String key, String value) {
         // Writes only the cache, so get returns this value instead of the table's while it stays
         // cached. The key is not trimmed here.
         cache.put(key, value);
    }
}
