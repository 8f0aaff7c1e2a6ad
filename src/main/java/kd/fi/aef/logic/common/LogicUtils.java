/*
 * Helper routines for archiving. It resolves a document-server handler for an upload way and finds
 * print template IDs. It reads filing status, image numbers and attachments into sets or maps
 * keyed by bill ID, and does small conversions. The query methods share one pattern: build a
 * QFilter list, call queryDataSet under a key string inside try-with-resources so the DataSet is
 * always closed, and group rows with computeIfAbsent.
 */
package kd.fi.aef.logic.common;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.proxy.DocumentServerProxy;

/**
 * 功能逻辑工具类
 */
public class LogicUtils {

    /**
     * 根据键获取文档处理器
     *
     * @param uploadWay
     *            上传方式，或租户id加上传方式
     */
    private static IDocumentServerHandler getDocumentServer(String uploadWay) throws Exception {
        // Returns whatever the proxy holds under this key. The caller below treats null as "not
        // registered".
        return DocumentServerProxy.getDocumentServer(uploadWay);
    }

    /**
     * 根据上传方式返回影像实现类
     *
     * @param uploadWay
     *            上传方式
     * @return 服务端实现类
     * @throws Exception
     */
    public static IDocumentServerHandler getDocumentServerByUploadWay(String uploadWay) throws Exception {
        // For upload way "4", the class named by system parameter ext_handleimpl_path is
        // registered under account ID plus "4". For example, account "1001" gives key "10014",
        // which the fallback lookup below then finds.
        if ("4".equals(uploadWay)) {
            // 租户id
            String sharingId = RequestContext.get().getAccountId();
            // 扩展实现类的路径
            String extHandleImplPath = SysParamConfig.get("ext_handleimpl_path");
            DocumentServerProxy.registerThirdPlugin(sharingId + uploadWay, extHandleImplPath);
        }
        // 先按上传方式查找处理器
        IDocumentServerHandler documentServerHandler = getDocumentServer(uploadWay);
        // The plain upload way is tried first; only when it gives null is the account-prefixed key
        // tried. Both null raises KDBizException.
        if (documentServerHandler == null) {
            // 默认就用租户id+uploadway查找类，否则报错
            documentServerHandler =
                    getDocumentServer(RequestContext.get().getAccountId() + uploadWay);
            if (documentServerHandler == null) {
                throw new KDBizException(ResManager.loadKDString("第三方文档处理器获取失败。",
                        "LogicUtils_0", "fi-aef-common", new Object[0]));
            }
        }
        return documentServerHandler;
    }

    /**
     * 根据打印模板编码获取打印模板ID
     *
     * @param printSample
     *            打印模板编码
     * @param printType
     *            打印类型
     * @return 打印模板ID
     */
    public static String queryPrintId(String printSample, int printType) {
        // Type 1 resolves the number through form metadata. Any other type, such as 2, searches
        // bos_print_meta instead.
        if (printType == 1) {
            // 按表单元数据编码取ID
            return MetadataDao.getIdByNumber(printSample, MetaCategory.Form);
        } else {
            // 扩展自定义打印模板
            DynamicObject dynamicObject =
                    QueryServiceHelper.queryOne("bos_print_meta", "number, id", new QFilter("number",
                            "=", printSample).toArray());
            if (null != dynamicObject) {
                // The matching row's id is turned into text. With no match this branch gives "",
                // never null.
                return dynamicObject.get("id").toString();
            }
            return "";
        }
    }

    /**
     * 筛选例外数据(取已归档单据内码)
     *
     * @param:billType 单据类型
     * @param:ids 单据内码集合
     * @return:返回筛选后的单据内码
     */
    public static Set<?> getFilingIds(String billType, Set<?> ids) {

        // 存档信息表
        List<QFilter> qfilters = new ArrayList<>(3);
        // All three conditions must hold, so the result is a subset of ids with filing status "1"
        // for this bill type.
        qfilters.add(new QFilter("billtype", "=", billType));
        qfilters.add(new QFilter("billid", "in", ids));
        // 1 是已归档
        qfilters.add(new QFilter("filingstatus", "=", "1"));
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getFilingIds";
        // Returned as Set<?> but holds Long values from billid. Duplicates collapse, and IDs with
        // no filed row are absent.
        Set<Long> idSet = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "gl_filingdata", "billid",
                qfilters.toArray(new QFilter[0]), null);) {

            for (Row row : dataSet) {
                Long id = row.getLong("billid");
                idSet.add(id);
            }
        }
        return idSet;
    }

    /**
     * 获取影像生成的影像单号 上传系统ID去重后返回 key为单据编码，value为 key单据内码value 为 影像单号的集合
     *
     * @param billType
     *            单据编码
     * @param ids
     *            单据内码
     * @return 返回封装好的影像信息
     */
    public static Map<String, Map<Object, List<String>>> getImageNumberMap(String billType, Set<Object> ids) {
        Map<String, Map<Object, List<String>>> map = new HashMap<>(16);
        List<QFilter> qfilters = new ArrayList<>(16);
        qfilters.add(new QFilter("billtype", "=", billType));
        // IDs are compared as text: each one goes through String.valueOf, so 5 becomes "5".
        qfilters.add(new QFilter("billid", "in",
                ids.parallelStream().map(String::valueOf).collect(Collectors.toSet())));
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getImageNumberMap";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "task_billimagemap",
                "billid,billtype,imagenumber", qfilters.toArray(new QFilter[0]), "billid");) {
            for (Row row : dataSet) {
                Long id = row.getLong("billid");
                String billtype = row.getString("billtype");
                // The outer key is the row's billtype, which the filter pins to billType, so the
                // map has at most one outer key. Inner keys are Long, so lookups with Integer or
                // String IDs miss.
                Map<Object, List<String>> imageNumberMap =
                        map.computeIfAbsent(billtype, value -> new HashMap<>());
                List<String> imageNumbers = imageNumberMap.computeIfAbsent(id, value -> new ArrayList<>());
                // Image numbers are appended in row order, sorted by billid. Nothing in this loop
                // removes repeated numbers.
                imageNumbers.add(row.getString("imagenumber"));
            }
        }
        return map;
    }

    /**
     * 获取附件文件
     *
     * @param billType
     *            单据类型
     * @param ids
     *            单据内码
     * @param attachtabJson
     *            附件页签Id
     * @return 封装好的附件信息
     */
    public static Map<Long, List<Attach>> getIdAndAttacheFiles(String billType, Set<?> ids, String attachtabJson) {

        Map<Long, List<Attach>> map = new HashMap<>();
        // 先取附件信息，后续主要是构建url
        List<QFilter> qfilters = new ArrayList<>();
        // 如果勾选了附件页签则根据附件页签来取值，为空则不按页签过滤
        if (StringUtils.isNotBlank(attachtabJson)) {
            @SuppressWarnings("unchecked")
            Map<String, String> attachtabmap = SerializationUtils.fromJsonString(attachtabJson, Map.class);
            qfilters.add(new QFilter("fattachmentpanel", "in", attachtabmap.keySet()));
        }
        qfilters.add(new QFilter("fbilltype", "=", billType));
        // finterid is matched against the IDs' text forms, the same as in getImageNumberMap.
        qfilters.add(new QFilter("finterid", "in",
                ids.parallelStream().map(String::valueOf).collect(Collectors.toSet())));
        // 附件过滤，过滤不能做影像的
        List<QFilter> extAttach = ElecreceiptUtils.getExtAttachFilter();
        // Extra conditions from ElecreceiptUtils are combined with the ones above, so they can
        // only narrow the result.
        qfilters.addAll(extAttach);
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getIdAndAttaches";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_attachment",
                "id,fextname,fbilltype,ffileid,finterid,fattachmentname", qfilters.toArray(new QFilter[0]),
                "finterid")) {
            for (Row row : dataSet) {

                // The map key is finterid read as Long, while Attach.billId keeps the text form of
                // the same column.
                Long id = row.getLong("finterid");

                Attach attach = new Attach();
                attach.setId(row.getLong("id"));
                attach.setBillId(row.getString("finterid"));
                attach.setBillType(billType);
                attach.setExtName(row.getString("fextname"));
                attach.setFileName(row.getString("fattachmentname"));
                // The url field receives ffileid, the stored file reference, not a built address.
                attach.setUrl(row.getString("ffileid"));

                List<Attach> attaches = map.computeIfAbsent(id, value -> new ArrayList<>());
                attaches.add(attach);
            }
        }
        return map;
    }

    /**
     * 获取流程的附件
     *
     * @param billType
     *            单据类型
     * @param id
     *            id
     * @return 流程附件集合
     */
    public static List<Attach> getIdAndProcessAttacheFiles(String billType, Long id) {
        // The outer keys of the workflow result are not used. All attachment IDs are merged into
        // one set, so an attachment listed under several keys is loaded once.
        Map<String, List<ApprovalAttachmentInfo>> processAttachments =
                WorkflowServiceHelper.getProcessAttachmentsInfo(billType, id.toString());

        Set<Long> fids = new HashSet<>();
        for (Map.Entry<String, List<ApprovalAttachmentInfo>> entry : processAttachments.entrySet()) {
            for (ApprovalAttachmentInfo processAttachment : entry.getValue()) {
                // Each ID is turned into Long to match the numeric id column of bd_attachment.
                fids.add(Long.valueOf(processAttachment.getId()));
            }
        }
        List<Attach> attaches = new ArrayList<>();

        // 取附件
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getIdAndProcessAttacheFiles";
        List<QFilter> qfilters = new ArrayList<>();
        qfilters.add(new QFilter("id", "in", fids));
        // 附件过滤，过滤不能做影像的
        List<QFilter> extAttach = ElecreceiptUtils.getExtProcessAttachFilter();
        // Extra process-attachment conditions are combined with the id condition, so rows they
        // reject are dropped even when the ID is present.
        qfilters.addAll(extAttach);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_attachment",
                "id,number,name,type,url,size", qfilters.toArray(new QFilter[0]), null)) {
            for (Row row : dataSet) {
                Attach attach = new Attach();
                attach.setId(row.getLong("id"));
                // Every Attach gets the bill ID passed in, since bd_attachment rows here carry no
                // bill reference.
                attach.setBillId(id.toString());
                attach.setBillType(billType);
                attach.setExtName(row.getString("type"));
                attach.setFileName(row.getString("name"));
                attach.setUrl(row.getString("url"));

                attaches.add(attach);
            }
        }
        return attaches;
    }

    /**
     * bytes转换为base64
     *
     * @param bytes
     *            需转换的字节流
     * @return 转换后的String
     */
    public static String toBase64(byte[] bytes) {
        // Null and empty input both give "", so callers cannot tell them apart from the result.
        if (bytes != null && bytes.length > 0) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        return "";
    }

    /**
     * 根据单据编码获取单据名称 主要是合并报表单据名称有问题
     *
     * @param billType
     *            单据编码
     * @return 单据名称
     */
    public static String getBillName(String billType) {
        String billName = "";
        // "aef_rpt" takes its name from the resource string; every other type uses its entity
        // display name.
        if ("aef_rpt".equals(billType)) {
            billName = ResManager.loadKDString("合并报表", "LogicUtils_1", "fi-aef-common", new Object[0]);
        } else {
            billName = EntityMetadataCache.getDataEntityType(billType).getDisplayName().toString();
        }
        return billName;

    }

    /**
     * 获取二代电子档案操作 账套配置的flag
     *
     * @param isReverse
     *            红冲标识 2是红冲
     * @return 转换后的红冲标识
     */
    public static String getFlag(String isReverse) {
        // Only "2" maps to "delete"; any other value, including null, gives "addnew".
        return "2".equals(isReverse) ? "delete" : "addnew";
    }

    /**
     * 获取第三方影像配置信息
     *
     * @param imageNumberMap
     *            单据集合
     * @return 转换后的影像信息
     */
    public static Map<String, Object> getImgConfig(Map<String, Map<Object, List<String>>> imageNumberMap) {
        Map<String, Object> imageMap = new HashMap<>();
        // 影像系统参数档案，取影像ip和端口
        QFilter imageFilter = new QFilter("number", "=", "FPY");
        // The record is loaded from cache by number "FPY", so imagesystype below is always "FPY"
        // when present.
        DynamicObject imagedyo = BusinessDataServiceHelper.loadSingleFromCache("bas_imageconfig",
                "number,imagesystermip,imageport,enable", new QFilter[] {imageFilter});

        // 发票云配置了client_id时启用
        QFilter invoiceFilter = new QFilter("client_id", "!=", "");
        // "enable" becomes "A" when either invoice cloud config entity has a non-empty client_id.
        // This is set whether or not the image record exists.
        if (QueryServiceHelper.exists("er_bd_kdinvoicecloudcfg", invoiceFilter.toArray())
                || QueryServiceHelper.exists("er_bd_kdinvoicecloudcfgct", invoiceFilter.toArray())) {
            imageMap.put("enable", "A");
        }

        // Without the image record the map has no numbermap, so the caller gets either an empty
        // map or only "enable".
        if (imagedyo != null) {
            imageMap.put("numbermap", imageNumberMap);
            imageMap.put("imagesystype", imagedyo.getString("number"));
            imageMap.put("imagesysip", imagedyo.getString("imagesystermip"));
            imageMap.put("imagesysport", imagedyo.getString("imageport"));
        }

        return imageMap;
    }
}
