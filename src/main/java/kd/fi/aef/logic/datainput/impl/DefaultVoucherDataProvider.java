/*
 * Gathers what is needed to archive a batch of selected vouchers: the voucher headers, their
 * linked upstream and downstream bills, electronic receipts, and XBRL files for invoices and
 * receipts. initProvider must run first. It loads the vouchers, takes the book, period and batch
 * that every upload carries, and resolves the linked bills, filtering them by the configured bill
 * types. The archive methods then push files through one shared FileUploadItem and the archive
 * logic unit, and have the document server handler build description files. Along the way they
 * fill per-voucher counters, error log rows and lookup maps, and remove failed vouchers from the
 * context's need-archive set. endProvider runs last and publishes all of this into ContextData's
 * other-data map for later stages.
 */
package kd.fi.aef.logic.datainput.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.AefUtil;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SingleArchiveUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.elec.util.ElecConfigUtil;
import kd.fi.aef.elec.util.XbrlArchieveUtil;
import kd.fi.aef.entity.ArchiveErrorLogInfo;
import kd.fi.aef.entity.BillInfo;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.entity.Printsample;
import kd.fi.aef.entity.Task;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.datainput.DataProvider;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.unit.ArchiveVoucherLogicUnit;

/**
 * 凭证档案数据提供器
 */
public class DefaultVoucherDataProvider extends DataProvider {

    /**
     * 查询字段
     */
    private static final String SELECT_FIELDS =
            "id,billno,org.id org,org.number orgnumber,org.name orgname,period.id period,period.number periodnumber,period.name periodname,attachment,vouchertype.name vouchertypename,"
                    + "localcur.number localcurnumber,vdescription,booktype.id booktypeid,booktype.number booktypenumber,booktype.name booktypename,"
                    + "creator.name creatorname,auditor.name auditorname,debitlocamount,creditlocamount,bookeddate accountdate,posttime posting_date";
    private static final Log logger = LogFactory.getLog(DefaultVoucherDataProvider.class);
    private static final String CLASS_NAME = "DefaultVoucherDataProvider";
    /**
     * Key read from each invoice JSON to get its unique key; that key is recorded in
     * voucherInvoiceMap and used to look up merged data in seqNoAndJson.
     */
    private static final String SEQNO = "seqNo";
    /**
     * Key under which the owning voucher's line JSON is nested inside each invoice or receipt JSON
     * before that JSON is converted to XBRL.
     */
    private static final String INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE = "InformationOfAccountingDocumentsTuple";
    /**
     * 选择的单据id集合
     */
    private Set<Long> ids;
    /**
     * 会计组织编码
     */
    private String accountBookNo;
    /**
     * 会计组织名称
     */
    private String accountBookName;
    /**
     * 选择的单据类型
     */
    private String billType;
    /**
     * Display name of the voucher entity type, read from entity metadata in initProvider; it is
     * passed as the bill name to every uploadFile call in this class.
     */
    protected String billName;
    /**
     * 期间编码 yyyy-MM
     */
    private String period;
    /**
     * 期间名称
     */
    private String periodname;
    /**
     * Single mutable upload descriptor, built once in initProvider with the archive code, book,
     * period and batch. Each upload overwrites only the fields it needs (file name, business type,
     * path, bytes) before calling uploadFile, so a field that one branch leaves untouched keeps
     * the value set by the previous upload.
     */
    private FileUploadItem fileUploadItem;
    /**
     * Bill types picked for reference archiving. When refBillTempInfo is non-empty these are its
     * keys; otherwise the set stays empty and no reference bills are selected.
     */
    Set<String> refBillTypes = new HashSet<>();
    /**
     * Linked bills of the selected vouchers, keyed by a Long id with an inner map from bill type
     * to linked bill ids. initProvider builds it, narrows it by organisation and merges additional
     * bills into it; every per-type map below is derived from it.
     */
    private Map<Long, Map<String, Set<Long>>> linkUpBills;
    /**
     * 会计凭证
     */
    private Map<Long, Set<String>> voucherInvoiceMap = new HashMap<>(16);

    /**
     * 会计凭证对应的发票
     */
    private Map<Long, List<JSONObject>> voucherInvoiceJsonMap = new HashMap<>(16);
    /**
     * 发票，电子回单数据
     */
    private Map<String, List<JSONObject>> invoiceJsonMap = new HashMap<>(16);

    /**
     * 修改的单据影响凭证的图片影像单号
     */
    private Map<String, Map<Long, List<String>>> imageNumberMap = new HashMap<>();
    /**
     * 影像查询参数
     */
    private Map<String, Object> imageMap = new HashMap<>();
    /**
     * Per voucher id, the names of the XBRL files produced for it. Entries are added whether or
     * not an upload happened, so the list reflects the expected files rather than the uploaded
     * ones.
     */
    private Map<Long, List<Attach>> xbrlFileMap = new HashMap<>(16);
    /**
     * Per voucher id, a name, MD5, type and size descriptor for each XBRL file that was actually
     * uploaded; entries are added only on the upload branches.
     */
    private Map<Long, List<FileDesc>> xbrlDescMap = new HashMap<>(16);
    /**
     * Per linked bill id, the normal attachments followed by any process attachments; passed to
     * the reference description file.
     */
    private Map<Long, List<Attach>> refAttachMap = new HashMap<>(16);
    /**
     * Read after initProvider may have replaced the context page id with a fresh task id; passed
     * to print URL building and to receipt JSON lookups.
     */
    private String pageId;
    /**
     * Mode string from the context. Only "1" makes the reference, receipt and XBRL steps upload
     * files. "2" gives the context a new page id and makes archiveXbrl reset the need-archive set
     * to all selected ids.
     */
    private String isReverse;
    /**
     * When true, receipts whose URL ends in .pdf or .ofd are downloaded so that an issuer XBRL
     * file can be extracted from them.
     */
    private boolean isxbrlpilot;
    /**
     * Configured bill-type groups; archiveXbrl reads the "isinvoice" and "isreceipt" keys from it.
     */
    private Map<String, Set<String>> VATBillTypes = new HashMap<>(16);
    /**
     * Bill types whose linked bills can carry receipts. initProvider sets it to
     * ElecConfigUtil.ALL_REC_BILL, and archiveXbrl later replaces it with the "isreceipt" group.
     */
    private Set<String> isreceiptSet = new HashSet<>(16);
    /**
     * Linked bill ids per receipt-capable bill type. archiveReceipt also adds a "gl_voucher" entry
     * holding voucher ids that have external receipts.
     */
    Map<String, Set<Long>> isreceiptBilltypeAndIds = new HashMap<>();
    /**
     * Bill type to print template number, taken from the context. A non-blank number fixes one
     * template for every bill of that type in archiveReferenceBills.
     */
    private Map<String, String> refBillTempInfo = new HashMap<>(16);
    /**
     * Bill type to its Printsample setting, which carries the attachment flags, the template JSON
     * and the filter range for that type.
     */
    private Map<String, Printsample> refBillAllInfo = new HashMap<>(16);
    /**
     * 关联单据类型下di数据
     */
    Map<String, Set<Long>> refBilltypeAndIds = new HashMap<>(16);
    /**
     * 关联单据类型，关联单据id，对应的凭证id
     */
    Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = new HashMap<>(16);
    /**
     * 会计凭证id,billid,billno
     */
    private Map<Long, BillInfo> voucherInfoMap = new HashMap<>(16);
    /**
     * Captured in initProvider. Most archive methods receive their own context argument and use
     * that one; archiveXbrlReceipt has no argument and reads this field instead.
     */
    private ArchiveContext context;
    /**
     * Voucher id to external voucher JSON. When an entry exists, its "id" value replaces the
     * default bill id of that voucher in voucherInfoMap.
     */
    private Map<Long, JSONObject> extVoucherMap = new HashMap<>(16);
    /**
     * 会计凭证json 头的
     */
    private Map<Long, JSONObject> voucherHeadJson = new HashMap<>(16);
    /**
     * Voucher id to its line JSON. ArchiveUtil.getVoucherJson fills it and also fills
     * voucherHeadJson; both are read by the chosen voucher id when invoice and receipt JSON is
     * assembled.
     */
    private Map<Long, JSONObject> voucherJson = new HashMap<>(16);
    /**
     * Error log rows collected by every step; endProvider saves them and also hands the list on in
     * otherData.
     */
    private List<DynamicObject> errDyns = new ArrayList<>(16);
    /**
     * KDBizExceptions that carry per-bill error arguments, caught during description-file
     * generation and kept here so the run can go on.
     */
    List<KDBizException> kdBizExceptions = new ArrayList<>(16);
    private Map<Long, Map<String, Object>> refBillMoreDataMap = new HashMap<>(16);
    /**
     * Per-voucher counters in total, ok and fail triples for reference prints, attachments,
     * process attachments and receipts. They are raised through incrementAndSet or compute, so a
     * bill linked to two vouchers adds to both vouchers' counts.
     */
    private final Map<Long, Integer> refcountMap = new HashMap<>(16);
    private final Map<Long, Integer> refokcountMap = new HashMap<>(16);
    private final Map<Long, Integer> reffailcountMap = new HashMap<>(16);
    private final Map<Long, Integer> refattachcountMap = new HashMap<>(16);
    private final Map<Long, Integer> refattachokcountMap = new HashMap<>(16);
    private final Map<Long, Integer> refattachfailcountMap = new HashMap<>(16);
    private final Map<Long, Integer> refprocessattachcountMap = new HashMap<>(16);
    private final Map<Long, Integer> refprocessattachokcountMap = new HashMap<>(16);
    private final Map<Long, Integer> refprocessattachfailcountMap = new HashMap<>(16);
    private final Map<Long, Integer> receiptcountMap = new HashMap<>(16);
    private final Map<Long, Integer> receiptokcountMap = new HashMap<>(16);
    private final Map<Long, Integer> receiptfailcountMap = new HashMap<>(16);

    /**
     * Collaborators injected by initProvider. The logic unit does every upload and holds the
     * ContextData used for description files; the handler builds those description files.
     */
    private AbstractArchiveLogicUnit archiveLogicUnit;
    private ContextData contextData;
    private IDocumentServerHandler documentServerHandler;

    /**
     * Sets up every field the archive steps read. When the context holds no ids it returns right
     * after reading them, so the book, period, upload item and link maps stay unset. Otherwise it
     * queries the vouchers, derives the header values from one of them, then resolves the linked
     * bills and reduces them to per-type id sets.
     */
    @Override
    public void initProvider(ArchiveContext archiveContext, ContextData contextData, ArchiveVoucherLogicUnit archiveVoucherLogicUnit, IDocumentServerHandler handler) {
        this.archiveLogicUnit = archiveVoucherLogicUnit;
        this.context = archiveContext;
        this.contextData = contextData;
        this.documentServerHandler = handler;
        isReverse = context.getIsReverse();
        // The new task id must be stored before pageId is read below, so that pageId holds the new
        // value in this mode.
        if ("2".equals(isReverse)) {
            context.setPageId(Task.createTaskId());

        }
        isxbrlpilot = context.getIsxbrlpilot();
        pageId = context.getPageId();
        billType = context.getBillType();
        ids = context.getIds();
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // Org, book type and period come from the voucher of the first id the set yields. Every
        // upload item therefore carries that one voucher's values.
        QFilter idFilter = new QFilter("id", "=", ids.iterator().next());
        DynamicObject dyn = QueryServiceHelper.queryOne(billType, SELECT_FIELDS, new QFilter[] {idFilter});
        // Looked up before the loop below, so that each voucher can take its external id when one
        // exists.
        extVoucherMap = ElecreceiptUtils.findExtVoucherJson(new ArrayList<>(ids));
        DynamicObjectCollection dyns = QueryServiceHelper.query(billType, SELECT_FIELDS, new QFilter[] {new QFilter("id", "in", ids)});
        // Builds voucherInfoMap for the error logs and description files. The bill id is the
        // external JSON's "id" when present, else "gl_voucher" plus the numeric id; for example,
        // id 1001 gives "gl_voucher1001". Only the voucher type name goes into the field map.
        dyns.forEach(one -> {
            Long billId = one.getLong("id");
            String billNo = one.getString("billno");
            BillInfo voucherInfo = new BillInfo();
            if (!(extVoucherMap.isEmpty()) && extVoucherMap.get(billId) != null) {
                voucherInfo.setBillId(extVoucherMap.get(billId).get("id"));
            } else {
                voucherInfo.setBillId("gl_voucher" + billId);
            }

            voucherInfo.setBillNo(billNo);
            voucherInfo.setFieldMap(Collections.singletonMap("vouchertypename", one.getString("vouchertypename")));
            voucherInfoMap.put(billId, voucherInfo);
        });
        billName = EntityMetadataCache.getDataEntityType(billType).getDisplayName().toString();

        // 会计组织
        accountBookNo = dyn.getString("orgnumber");
        accountBookName = dyn.getString("orgname");
        // Split-book on the aws path appends the book type to the org values. For example, org
        // number "1001" and book type number "01" give the book number "100101", and the names are
        // joined the same way.
        if (context.isSplitBook() && context.isAws()) {
            accountBookNo += dyn.getString("booktypenumber");
            accountBookName += dyn.getString("booktypename");
        }
        // Uses the raw book type, whatever split-book setting applies; the number is prefixed with
        // "gl_".
        String institutionIssuesNo = "gl_" + dyn.getString("booktypenumber");
        String institutionIssuesName = dyn.getString("booktypename");
        // 期间
        this.period = DateUtil.format(DateUtil.stringToDate(dyn.getString("periodnumber"), "yyyyMM"), "yyyy-MM");
        this.periodname = dyn.getString("periodname");
        fileUploadItem = new FileUploadItem(context.getArchivesCode(), accountBookNo, accountBookName, period, context.getBatchcode(), 1, null, null, institutionIssuesNo,
                institutionIssuesName);
        // Both values are read from ElecConfigUtil on every initialisation, so each run sees the
        // current configuration.
        VATBillTypes = ElecConfigUtil.getVATBillTypes();
        isreceiptSet = ElecConfigUtil.ALL_REC_BILL;

        refBillTempInfo = context.getRefBillTempInfo();
        refBillAllInfo = context.getRefBillAllInfo();

        //获取凭证的关联单据
        linkUpBills = AefUtil.getLinkUpBills(context.getIds());
        //相同billNo生成的日记账，获取关联单据增加单据所属账套的过滤
        linkUpBills = AefUtil.getLinkUpBillsByVoucherIdIsolateByOrg(dyn.getLong("org"), linkUpBills);

        // 获取排除关联单据（基础设置里面要关联的）
        List<Map<Long, Map<String, Set<Long>>>> additionalRefBills = ElecreceiptUtils.getAdditionalRefBills(linkUpBills, dyn.getLong("org"), context.getPeriodId(),
                context.getBooktypeId(), context.getIds());
        ArchiveUtil.mergeRefBills(linkUpBills, additionalRefBills, context.getIds());

        // 获取基础设置里面要关联的单据
        if (refBillTempInfo != null && !refBillTempInfo.isEmpty()) {
            refBillTypes = refBillTempInfo.keySet();
        }
        LogUtil.printLog(logger, ResManager.loadKDString("本次凭证配置的的关联单据有:{}", "DefaultVoucherDataProvider_0", "fi-aef-common"), String.join(",", refBillTypes));
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档凭证的所有上下游单据有:{}", "DefaultVoucherDataProvider_1", "fi-aef-common"), linkUpBills);

        // Receipt ids are taken from the unfiltered links. Only refBilltypeAndIds is narrowed by
        // each type's filter range; billAndRefvoucherIds is built from linkUpBills directly and so
        // still lists every linked bill of those types.
        isreceiptBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(linkUpBills, isreceiptSet);
        refBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(linkUpBills, refBillTypes);
        applyRefBillFilterRange(refBilltypeAndIds);
        billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(refBillTypes, linkUpBills);
        // Shares the one upload item with the voucher output stage and publishes the receipt id
        // map before any archive step runs.
        contextData.getVoucherOutputData().setFileUploadItem(fileUploadItem);
        contextData.getOtherData().put("isreceiptBilltypeAndIds", isreceiptBilltypeAndIds);
        // Extra data per reference bill, queried only for the filtered reference ids and passed on
        // to the reference description file.
        refBillMoreDataMap = ElecreceiptUtils.findBillMoreData(refBilltypeAndIds);
    }

    /**
     * Runs after the archive steps and saves the error rows first. When no voucher remains to
     * archive, it adds counters and errors to the existing otherData and empties the need-archive
     * set. Otherwise it replaces otherData with a fresh map holding the counters, the main XML
     * names and every collected map.
     */
    @Override
    public void endProvider(ArchiveContext context, ContextData contextData) {
        if (errDyns.size() > 0) {
            LogUtil.saveErrorLog(errDyns);
        }
        // This path keeps the otherData already present and adds no main-file name or maps,
        // because nothing will be archived.
        if (context.getNeedArchiveIds().size() == 0) {
            contextData.getOtherData().put("kdBizExceptions", kdBizExceptions);
            contextData.getOtherData().put("errDyns", errDyns);

            contextData.getOtherData().put("refcountMap", refcountMap);
            contextData.getOtherData().put("refokcountMap", refokcountMap);
            contextData.getOtherData().put("reffailcountMap", reffailcountMap);
            contextData.getOtherData().put("refattachcountMap", refattachcountMap);
            contextData.getOtherData().put("refattachokcountMap", refattachokcountMap);
            contextData.getOtherData().put("refattachfailcountMap", refattachfailcountMap);
            contextData.getOtherData().put("refprocessattachcountMap", refprocessattachcountMap);
            contextData.getOtherData().put("refprocessattachokcountMap", refprocessattachokcountMap);
            contextData.getOtherData().put("refprocessattachfailcountMap", refprocessattachfailcountMap);
            contextData.getOtherData().put("receiptcountMap", receiptcountMap);
            contextData.getOtherData().put("receiptokcountMap", receiptokcountMap);
            contextData.getOtherData().put("receiptfailcountMap", receiptfailcountMap);

            context.setNeedArchiveIds(new HashSet<>());
            return;
        }
        // A new map is used here, so data that earlier steps placed in otherData is not carried
        // into the main-file stage.
        contextData.setOtherData(new HashMap<>());
        contextData.getOtherData().put("kdBizExceptions", kdBizExceptions);
        contextData.getOtherData().put("errDyns", errDyns);

        contextData.getOtherData().put("refcountMap", refcountMap);
        contextData.getOtherData().put("refokcountMap", refokcountMap);
        contextData.getOtherData().put("reffailcountMap", reffailcountMap);
        contextData.getOtherData().put("refattachcountMap", refattachcountMap);
        contextData.getOtherData().put("refattachokcountMap", refattachokcountMap);
        contextData.getOtherData().put("refattachfailcountMap", refattachfailcountMap);
        contextData.getOtherData().put("refprocessattachcountMap", refprocessattachcountMap);
        contextData.getOtherData().put("refprocessattachokcountMap", refprocessattachokcountMap);
        contextData.getOtherData().put("refprocessattachfailcountMap", refprocessattachfailcountMap);
        contextData.getOtherData().put("receiptcountMap", receiptcountMap);
        contextData.getOtherData().put("receiptokcountMap", receiptokcountMap);
        contextData.getOtherData().put("receiptfailcountMap", receiptfailcountMap);

        // 主文件
        String xmlDesc = String.format(ResManager.loadKDString("%s过账凭证", "DefaultVoucherDataProvider_2", "fi-aef-common"), accountBookName + periodname);
        String desc = context.getBillType() + "_" + accountBookNo + "_" + period + "_" + context.getBatchcode() + ".xml";

        contextData.getOtherData().put("desc", desc);
        contextData.getOtherData().put("xmlDesc", xmlDesc);

        contextData.getOtherData().put("isxbrl", context.getIsxbrlpilot());

        contextData.getOtherData().put("xbrlFileMap", xbrlFileMap);
        contextData.getOtherData().put("xbrlDescMap", xbrlDescMap);

        contextData.getOtherData().put("linkUpBills", linkUpBills);
        contextData.getOtherData().put("refBillTypes", refBillTypes);
        contextData.getOtherData().put("refBilltypeAndIds", refBilltypeAndIds);
        contextData.getOtherData().put("billAndRefvoucherIds", billAndRefvoucherIds);

        // The flag comes from the context's mode value through LogicUtils.getFlag, the same way as
        // in the reference and receipt description data.
        contextData.getOtherData().put("flag", LogicUtils.getFlag(context.getIsReverse()));

        // voucherInvoiceMap and voucherInvoiceJsonMap are only filled by archiveXbrl, so they are
        // empty when that step did not run.
        contextData.getOtherData().put("voucherInvoiceMap", voucherInvoiceMap);
        contextData.getOtherData().put("voucherInvoiceJsonMap", voucherInvoiceJsonMap);
        contextData.getOtherData().put("refBillAllInfo", refBillAllInfo);
        contextData.getOtherData().put("extVoucherMap", extVoucherMap);
    }

    /**
     * Loads display data for the filtered reference bills. Only when isReverse is "1" does it
     * print each bill to PDF and upload it, then its attachments and process attachments, counting
     * per bill and per voucher. The reference description file is built and uploaded in every
     * mode. A failure for a bill puts it in errRefBills and removes every voucher linked to it
     * from the need-archive set.
     */
    @Override
    public void archiveReferenceBills(ArchiveContext context) {
        Map<String, Set<Object>> errRefBills = new HashMap<>(16);
        // Bills removed by the filter range are absent here, so they are neither printed nor
        // described.
        Map<String, List<BillInfo>> linkUpBillInfos = getLinkUpBillInfos(refBilltypeAndIds);
        if ("1".equals(isReverse)) {
            // 上下游单据归档 模板方式
            // 归档数据
            int refcount = 0;
            int refokcount = 0;
            int reffailcount = 0;
            int refattachcount = 0;
            int refattachokcount = 0;
            int refattachfailcount = 0;
            int refprocessattachcount = 0;
            int refprocessattachokcount = 0;
            int refprocessattachfailcount = 0;

            for (Map.Entry<String, List<BillInfo>> linkUpBillInfo : linkUpBillInfos.entrySet()) {
                String billtype = linkUpBillInfo.getKey();
                List<BillInfo> list = linkUpBillInfo.getValue();
                // a. 查询是否需要保存附件
                String isNeedRefAttachFile = refBillAllInfo.get(billtype) == null ? "0" : refBillAllInfo.get(billtype).getIsNeedRefAttachFile();
                String isNeedRefProcessAttachFile = refBillAllInfo.get(billtype) == null ? "0" : refBillAllInfo.get(billtype).getIsNeedRefProcessAttachFile();
                // 获取上下游单据附件
                Map<Long, List<Attach>> billAttachMap = new HashMap<>();
                if ("1".equals(isNeedRefAttachFile)) {// 归档附件
                    // 根据基础资料的配置查询附件
                    billAttachMap = getIdAndAttacheFiles(billtype, refBilltypeAndIds.get(billtype), null);
                }
                // 加影像
                imageNumberMap.putAll(SingleArchiveUtil.getImageNumberMap(billtype, refBilltypeAndIds.get(billtype)));

                String refPrintNumber = refBillTempInfo.get(billtype);
                PrintIdandType oldPrintIdandType = null;
                Map<Long, PrintIdandType> refPrintIdAndTypeMap = new HashMap<>(16);
                // With a fixed template number, the form metadata id is tried first and gets print
                // type 1; if that is blank, ArchiveSchemeHelper.queryPrintId is used and print
                // type 2 is recorded. Without a number, templates come per bill from the
                // Printsample's template JSON.
                if (StringUtils.isNotBlank(refPrintNumber)) {
                    // b.获取打印模板id，默认取页面选择的打印模板id
                    String refPrintId = MetadataDao.getIdByNumber(refPrintNumber, MetaCategory.Form);
                    oldPrintIdandType = new PrintIdandType();
                    if (StringUtils.isNotBlank(refPrintId)) {
                        oldPrintIdandType.setPrintId(refPrintId);
                        oldPrintIdandType.setPrintType(1);
                    } else {
                        refPrintId = ArchiveSchemeHelper.queryPrintId(refPrintNumber, 2);
                        oldPrintIdandType.setPrintId(refPrintId);
                        oldPrintIdandType.setPrintType(2);
                    }
                } else {
                    // This branch expects a Printsample for every bill type that has no fixed
                    // template number, because its template JSON is read without a null check.
                    Printsample printsample = refBillAllInfo.get(billtype);
                    List<PrintTemplate> refPrintTemplates =
                        SerializationUtils.fromJsonStringToList(printsample.getPrintTemplateJson(), PrintTemplate.class);
                    refPrintTemplates = ArchiveSchemeHelper.getTemplateStatusMap(refPrintTemplates);
                    // 获取上下游数据对应的打印模板id
                    Set<Long> refBillIds = new HashSet<>(16);
                    for (BillInfo billInfo : list) {
                        // BillInfo keeps the id as an Object, so it is parsed from its string form
                        // to build the id set for template matching.
                        refBillIds.add(Long.parseLong(billInfo.getBillId().toString()));
                    }

                    refPrintIdAndTypeMap = ArchiveSchemeHelper.getBillIdAndPrintId(refPrintTemplates, billtype, refBillIds);
                }

                // Every bill is counted up front, so the total equals ok plus fail for the print
                // step.
                refcount += list.size();
                for (BillInfo billInfo : list) {
                    String pdfUrl = null;
                    // 3.通过http获取pdf
                    List<Object> pks = new ArrayList<>(2);
                    pks.add(billInfo.getBillId());
                    // Adds one to refcountMap for each voucher linked to this bill, before the
                    // outcome is known.
                    incrementAndSet(billtype, billInfo.getBillId(), billAndRefvoucherIds, refcountMap, 1);
                    try {
                        if (oldPrintIdandType != null) {
                            pdfUrl = FileUtils.getPrintUrl(pageId, billtype, oldPrintIdandType.getPrintId(), pks, "billForm", oldPrintIdandType.getPrintType());
                        } else {
                            if (StringUtils.isNotBlank(refPrintIdAndTypeMap.get(billInfo.getBillId()))) {
                                PrintIdandType refPrintIdandType = refPrintIdAndTypeMap.get(billInfo.getBillId());
                                pdfUrl = FileUtils.getPrintUrl(pageId, billtype, refPrintIdandType.getPrintId(), pks, "billForm", refPrintIdandType.getPrintType());
                            } else {
                                // With no template found for the bill, each linked voucher loses
                                // its place in the need-archive set and gets an error row and a
                                // fail count. The bill is then skipped, so its attachments are
                                // never tried.
                                Set<Long> errVids = billAndRefvoucherIds.get(billtype).get(billInfo.getBillId());
                                for (Long vId : errVids) {
                                    context.getNeedArchiveIds().remove(vId);
                                    String errorMsg = String.format(
                                        ResManager.loadKDString("%1$s，%2$s，关联单据 : %3$s 找不到适用的打印模板。", "DefaultVoucherDataProvider_7", "fi-aef-common"), billtype,
                                        billInfo.getBillId(), billInfo.getBillNo());
                                    logger.info(errorMsg);
                                    ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
                                    errorLogInfo.setBillType(context.getBillType()).setBillNo(voucherInfoMap.get(vId).getBillNo()).setBillId(vId).setSchemeId(context.getSchemeId())
                                            .setFilingPeriod(context.getPeriodId()).setOrgId(context.getOrgId()).setType(isReverse)
                                            .setTraceid(RequestContext.get().getTraceId()).setErrorInfo(errorMsg).setBatchCode(context.getBatchcode());
                                    errDyns.add(errorLogInfo.toDynamicObject());
                                    reffailcountMap.compute(vId, (k, v) -> v == null ? 1 : v + 1);
                                }
                                errRefBills.computeIfAbsent(billtype, key -> new HashSet<>()).add(billInfo.getBillId());
                                reffailcount++;
                                continue;
                            }
                        }
                        // Business type 3 with a name of bill type, id and .pdf; for example, type
                        // X and id 123 give X_123.pdf.
                        fileUploadItem.setBusinessType(3);
                        fileUploadItem.setFileName(billtype + "_" + billInfo.getBillId() + ".pdf");
                        // 4.调用插件封装数据并上传pdf
                        archiveLogicUnit.setPrintFileRelatedInfo(fileUploadItem, pdfUrl, null);
                        archiveLogicUnit.uploadFile(fileUploadItem, billName, "DefaultVoucherDataProvider", Boolean.FALSE);
                        refokcount++;
                        incrementAndSet(billtype, billInfo.getBillId(), billAndRefvoucherIds, refokcountMap, 1);
                    } catch (Exception e) {
                        Set<Long> errVids = billAndRefvoucherIds.get(billtype).get(billInfo.getBillId());
                        for (Long vId : errVids) {
                            logger.error("archiveReferenceBills :", e);
                            context.getNeedArchiveIds().remove(vId);
                            String errorMsg =
                                String.format(ResManager.loadKDString("模板参数[formId：%1$s，pkIds：%2$s],异常 {%3$s}", "DefaultVoucherDataProvider_8", "fi-aef-common"),
                                    billtype, pks, e);
                            ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
                            errorLogInfo.setBillType(context.getBillType()).setBillNo(voucherInfoMap.get(vId).getBillNo()).setBillId(vId).setSchemeId(context.getSchemeId())
                                    .setFilingPeriod(context.getPeriodId()).setOrgId(context.getOrgId()).setType(context.getIsReverse())
                                    .setTraceid(RequestContext.get().getTraceId()).setErrorInfo(errorMsg).setBatchCode(context.getBatchcode());
                            errDyns.add(errorLogInfo.toDynamicObject());
                            reffailcountMap.compute(vId, (k, v) -> v == null ? 1 : v + 1);
                        }
                        errRefBills.computeIfAbsent(billtype, key -> new HashSet<>()).add(billInfo.getBillId());
                        reffailcount++;
                        continue;
                    }

                    // 附件查询
                    if (!"1".equals(isNeedRefAttachFile)) {
                        continue;
                    }
                    try {
                        List<Attach> billAttaches = billAttachMap.get(billInfo.getBillId());
                        if (billAttaches != null && billAttaches.size() > 0) {
                            // put replaces any list already stored for this bill id; the process
                            // attachments added later are appended to this same entry.
                            refAttachMap.put(Long.valueOf(billInfo.getBillId().toString()), billAttaches);
                            refattachcount += billAttaches.size();
                            incrementAndSet(billtype, billInfo.getBillId(), billAndRefvoucherIds, refattachcountMap, billAttaches.size());
                            for (Attach attach : billAttaches) {
                                // 获取附件URL
                                String url = attach.getUrl();
                                LogUtil.printLog(logger, ResManager.loadKDString("关联单据{}:{},附件url:{}", "DefaultVoucherDataProvider_5", "fi-aef-common"), billtype,
                                    billInfo.getBillId(), url);
                                // Attachment files are named bill id, attachment id and extension;
                                // for example, bill 123 with attachment 45 and extension pdf gives
                                // 123_45.pdf. They are uploaded with business type 4 from their
                                // URL.
                                fileUploadItem.setFileName(billInfo.getBillId() + "_" + attach.getId() + "." + attach.getExtName());
                                fileUploadItem.setBusinessType(4);
                                fileUploadItem.setFilePath(url);
                                archiveLogicUnit.setAttachmentsRelatedInfo(fileUploadItem, url, null);
                                archiveLogicUnit.uploadFile(fileUploadItem, billName, "DefaultVoucherDataProvider", Boolean.FALSE);
                                refattachokcount += 1;
                                incrementAndSet(billtype, billInfo.getBillId(), billAndRefvoucherIds, refattachokcountMap, 1);
                            }
                        }
                    } catch (Exception e) {
                        Set<Long> errVids = billAndRefvoucherIds.get(billtype).get(billInfo.getBillId());
                        for (Long vId : errVids) {
                            context.getNeedArchiveIds().remove(vId);
                            String errorMsg = String.format(ResManager.loadKDString("关联单据：%1$s，%2$s 附件上传失败，异常原因为“%3$s”。", "DefaultVoucherDataProvider_4", "fi-aef-common"),
                                billtype, billInfo.getBillNo(), e.getMessage());
                            logger.info(errorMsg);
                            ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
                            errorLogInfo.setBillType(context.getBillType()).setBillNo(voucherInfoMap.get(vId).getBillNo()).setBillId(vId).setSchemeId(context.getSchemeId())
                                    .setFilingPeriod(context.getPeriodId()).setOrgId(context.getOrgId()).setType(isReverse).setTraceid(RequestContext.get().getTraceId())
                                    .setErrorInfo(errorMsg).setBatchCode(context.getBatchcode());
                            errDyns.add(errorLogInfo.toDynamicObject());
                            refattachfailcountMap.compute(vId, (k, v) -> v == null ? 1 : v + 1);
                        }
                        errRefBills.computeIfAbsent(billtype, key -> new HashSet<>()).add(billInfo.getBillId());
                        refattachfailcount += 1;
                        continue;
                    }
                    if (!"1".equals(isNeedRefProcessAttachFile)) {
                        continue;
                    }
                    try {
                        // 附件查询
                        List<Attach> processAttaches = getIdAndProcessAttacheFiles(billtype, (Long) billInfo.getBillId());
                        if (processAttaches != null && processAttaches.size() > 0) {
                            // Appends to whatever entry already exists for this bill, so normal
                            // attachments come before process attachments in the list.
                            refAttachMap.computeIfAbsent(Long.valueOf(billInfo.getBillId().toString()), key -> new ArrayList<>()).addAll(processAttaches);
                            refprocessattachcount += processAttaches.size();
                            incrementAndSet(billtype, billInfo.getBillId(), billAndRefvoucherIds, refprocessattachcountMap, processAttaches.size());
                            for (Attach attach : processAttaches) {
                                // 获取附件URL
                                String url = attach.getUrl();
                                LogUtil.printLog(logger, ResManager.loadKDString("关联单据{}:{},附件url:{}", "DefaultVoucherDataProvider_5", "fi-aef-common"), billtype,
                                    billInfo.getBillId(), url);
                                fileUploadItem.setFileName(billInfo.getBillId() + "_" + attach.getId() + "." + attach.getExtName());
                                fileUploadItem.setBusinessType(4);
                                fileUploadItem.setFilePath(url);
                                archiveLogicUnit.setAttachmentsRelatedInfo(fileUploadItem, url, null);
                                archiveLogicUnit.uploadFile(fileUploadItem, billName, "DefaultVoucherDataProvider", Boolean.FALSE);
                                refprocessattachokcount += 1;
                                incrementAndSet(billtype, billInfo.getBillId(), billAndRefvoucherIds, refprocessattachokcountMap, 1);
                            }
                        }
                    } catch (Exception e) {
                        Set<Long> errVids = billAndRefvoucherIds.get(billtype).get(billInfo.getBillId());
                        for (Long vId : errVids) {
                            context.getNeedArchiveIds().remove(vId);
                            String errorMsg = String.format(ResManager.loadKDString("关联单据：%1$s，%2$s 附件上传失败，异常原因为“%3$s”。", "DefaultVoucherDataProvider_4", "fi-aef-common"),
                                billtype, billInfo.getBillId(), e.getMessage());
                            logger.info(errorMsg);
                            ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
                            errorLogInfo.setBillType(context.getBillType()).setBillNo(voucherInfoMap.get(vId).getBillNo()).setBillId(vId).setSchemeId(context.getSchemeId())
                                    .setFilingPeriod(context.getPeriodId()).setOrgId(context.getOrgId()).setType(isReverse).setTraceid(RequestContext.get().getTraceId())
                                    .setErrorInfo(errorMsg).setBatchCode(context.getBatchcode());
                            errDyns.add(errorLogInfo.toDynamicObject());
                            refprocessattachfailcountMap.compute(vId, (k, v) -> v == null ? 1 : v + 1);
                        }
                        errRefBills.computeIfAbsent(billtype, key -> new HashSet<>()).add(billInfo.getBillId());
                        refprocessattachfailcount += 1;
                    }
                }
            }
            // Summary logs report total, ok and fail counts for each file class.
            LogUtil.printLog(logger, "FileClassification.ref, batchcode :" + context.getBatchcode() + ",count :" + refcount + "/" + refokcount + "/" + reffailcount);
            LogUtil.printLog(logger,
                "FileClassification.refattach, batchcode :" + context.getBatchcode() + ",count :" + refattachcount + "/" + refattachokcount + "/" + refattachfailcount);
            LogUtil.printLog(logger, "FileClassification.refprocessattach, batchcode :" + context.getBatchcode() + ",count :" + refprocessattachcount + "/"
                + refprocessattachokcount + "/" + refprocessattachfailcount);
        }
        // Built from all image numbers gathered above. When isReverse is not "1" that map is never
        // filled here, so numbermap holds whatever imageNumberMap already contained.
        Map<String, Object> imageMap = getImgConfig(imageNumberMap);
        // 上下游生成数据描述文件
        Map<String, Object> otherData = new HashMap<>(16);
        otherData.put("linkUpBillInfos", linkUpBillInfos);
        otherData.put("billAndRefvoucherIds", billAndRefvoucherIds);
        otherData.put("refAttachMap", refAttachMap);
        otherData.put("imageMap", imageMap);
        otherData.put("accountBookNo", accountBookNo);
        otherData.put("accountBookName", accountBookName);
        otherData.put("period", period);
        otherData.put("flag", LogicUtils.getFlag(context.getIsReverse()));
        otherData.put("errRefBills", errRefBills);
        otherData.put("voucherInfoMap", voucherInfoMap);
        otherData.put("refBillMoreDataMap", refBillMoreDataMap);
        archiveLogicUnit.getContextData().setOtherData(otherData);

        try {

            // The description file is uploaded with the flag TRUE, unlike the per-bill files
            // above, which use FALSE.
            FileUploadItem fileUploadItem = documentServerHandler.generateDescriptFile(context, archiveLogicUnit.getContextData(), DescriptType.VOUCHER_REF);
            archiveLogicUnit.uploadFile(fileUploadItem, billName, "DefaultVoucherDataProvider", Boolean.TRUE);
        } catch (KDBizException e) {
            // An exception without arguments is rethrown unchanged. Otherwise each argument must
            // be a map with "errorId" and "errorMessage"; a cast or parse failure here would
            // escape the method.
            if (e.getArgs().length <= 0) {
                throw e;
            }
            kdBizExceptions.add(e);
            Object[] errorMaps = e.getArgs();
            Map<Long, String> errorIdsMap = new HashMap<>(errorMaps.length);
            for (Object errorArg : errorMaps) {
                Map<String, Object> errorMap = (Map<String, Object>)errorArg;
                Long errorId = Long.valueOf(errorMap.get("errorId").toString());
                String errorMessage = (String)errorMap.get("errorMessage");
                errorIdsMap.put(errorId, errorMessage);
            }
            Set<Long> errorVids = new HashSet<>(16);
            // Error ids are compared with linked bill ids across every bill type. Each match
            // removes all vouchers linked to that bill and logs one row per voucher with the
            // handler's message.
            for (Map.Entry<String, Map<Long, Set<Long>>> billAndRefvoucherId : billAndRefvoucherIds.entrySet()) {
                String billtype = billAndRefvoucherId.getKey();
                for (Map.Entry<Long, Set<Long>> refBillEntry : billAndRefvoucherId.getValue().entrySet()) {
                    Long billid = refBillEntry.getKey();
                    if (errorIdsMap.containsKey(billid)) {
                        Set<Long> errVids = refBillEntry.getValue();
                        errorVids.addAll(errVids);
                        context.getNeedArchiveIds().removeAll(errVids);
                        for (Long vId : errVids) {
                            ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
                            errorLogInfo.setBillType(context.getBillType()).setBillNo(voucherInfoMap.get(vId).getBillNo()).setBillId(vId).setSchemeId(context.getSchemeId())
                                    .setFilingPeriod(context.getPeriodId()).setOrgId(context.getOrgId()).setType(isReverse).setTraceid(RequestContext.get().getTraceId())
                                    .setErrorInfo(errorIdsMap.get(billid)).setBatchCode(context.getBatchcode());
                            errDyns.add(errorLogInfo.toDynamicObject());
                            logger.error(errorIdsMap.get(billid));
                        }
                    }
                }
            }
            // Drops the failed vouchers from the context's reverse key map by matching their ids
            // in string form; for example, voucher 1001 removes the key "1001".
            Set<String> errorBillidOrUniquekeys = errorVids.stream().map(Object::toString).collect(Collectors.toSet());
            Map<String, Long> billidOrUniquekeys =
                context.getReverseBillidOrUniquekeys().entrySet().stream().filter(entry -> !errorBillidOrUniquekeys.contains(entry.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            context.setReverseBillidOrUniquekeys(billidOrUniquekeys);
        }
    }

    /**
     * Collects receipt ids and URLs in batches, first for linked receipt bills and then for
     * external vouchers, and uploads each batch through archiveReceiptUploadFile. If any receipt
     * data is found, it then builds and uploads the receipt description file with the ids, the
     * uploaded file names and the voucher data.
     */
    @Override
    public void archiveReceipt(ArchiveContext context) {

        // A local map that hides the field of the same name. It is keyed by the receipt-capable
        // types and is extended below with "gl_voucher" entries.
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(isreceiptSet, linkUpBills);

        // recIdUrlMap grows across all batches and both sources. receiptIdMapBatch holds only the
        // current batch and is cleared after each upload call. recIdUrl2NameMap receives the
        // uploaded file name of each receipt.
        Map<Long, String> recIdUrlMap = new HashMap<>(16);

        Map<String, Map<Long, Set<Long>>> receiptIdMap = new HashMap<>(16);// 所有回单id
        Map<String, Map<Long, Set<Long>>> receiptIdMapBatch = new HashMap<>(16);// 批次归档回单id
        Map<Long, String> recIdUrl2NameMap = new HashMap<>(16);
        if (!isreceiptBilltypeAndIds.isEmpty()) {
            LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档回单的关联单据有:{}", "DefaultVoucherDataProvider_6", "fi-aef-common"), isreceiptBilltypeAndIds);
            // 根据本次需要归档的关联单据ids，查询关联到的电子回单
            int batchNum = SysParamConfig.getInt("electronic_invoice_batchnum", 1000);
            for (Map.Entry<String, Set<Long>> isreceiptBilltypeAndIdsEntry : isreceiptBilltypeAndIds.entrySet()) {
                String refbillType = isreceiptBilltypeAndIdsEntry.getKey();
                List<List<Long>> billIdLists = Lists.partition(new ArrayList<>(isreceiptBilltypeAndIdsEntry.getValue()), batchNum);
                int batchIndex = 0;
                for (List<Long> billIds : billIdLists) {
                    Map<Long, List<JSONObject>> billreceipt = ElecreceiptUtils.findReceiptJson(refbillType, new HashSet(billIds), pageId);
                    if (billreceipt != null && billreceipt.size() > 0) {
                        // 标记处理的回单JSON
                        for (Map.Entry<Long, List<JSONObject>> entry : billreceipt.entrySet()) {
                            if (entry.getValue().size() > 0) {
                                // json数据
                                for (JSONObject sourcejson : entry.getValue()) {
                                    // Copies the JSON into an insertion-ordered map, so the source
                                    // JSON is read but not changed.
                                    JSONObject json = new JSONObject(new LinkedHashMap<>());
                                    json.putAll(sourcejson);
                                    String url = json.getString("url");
                                    // Receipts with a blank URL are skipped before they enter any
                                    // map, so they are neither uploaded nor described.
                                    if (StringUtils.isBlank(url)) {
                                        continue;
                                    }
                                    recIdUrlMap.put(json.getLong("receiptId"), url);
                                    receiptIdMap.computeIfAbsent(refbillType, key -> new HashMap<>()).computeIfAbsent(entry.getKey(), key -> new HashSet<>())
                                            .add(json.getLong("receiptId"));
                                    receiptIdMapBatch.computeIfAbsent(refbillType, key -> new HashMap<>()).computeIfAbsent(entry.getKey(), key -> new HashSet<>())
                                            .add(json.getLong("receiptId"));
                                }
                            }
                        }
                        // batchIndex rises only for batches that returned receipts, so the logged
                        // batch numbers can skip queried batches that were empty.
                        batchIndex += 1;
                        LogUtil.printLog(logger,
                            ResManager.loadKDString("本次归档的电子回单的关联单据类型是：{}，关联单据数量{}，批次{}，电子回单数量{}，电子回单id有:{}", "DefaultVoucherDataProvider_18", "fi-aef-common"),
                            refbillType, isreceiptBilltypeAndIdsEntry.getValue().size(), batchIndex, billreceipt.size(), recIdUrlMap.keySet().toString());
                        LogUtil.printLog(logger, ResManager.loadKDString("本次归档的电子回单url有:{}", "DefaultVoucherDataProvider_19", "fi-aef-common"), recIdUrlMap);
                        // The full URL map is passed on, but only the receipts listed in this
                        // batch's id map are walked and uploaded.
                        archiveReceiptUploadFile(context, billAndRefvoucherIds, recIdUrlMap, recIdUrl2NameMap, receiptIdMapBatch);
                        receiptIdMapBatch.clear();
                    }
                }
            }
        }

        //外部凭证回单归档 && receive_{系统}_{凭证id}
        Set<Long> voucherIds = context.getIds();
        Map<Long, List<JSONObject>> extReceiptJson = ElecreceiptUtils.findExtReceiptJson(new ArrayList<>(voucherIds));

        if (!extReceiptJson.isEmpty()) {
            for (Map.Entry<Long, List<JSONObject>> entry : extReceiptJson.entrySet()) {
                List<JSONObject> receiptsJsons = entry.getValue();
                if (receiptsJsons == null || receiptsJsons.size() == 0) {
                    continue;
                }

                int batchNum = SysParamConfig.getInt("electronic_invoice_batchnum", 1000);
                List<List<JSONObject>> extReceiptJsonLists = Lists.partition(receiptsJsons, batchNum);
                int batchIndex = 0;

                for (List<JSONObject> extReceiptJsonBatch : extReceiptJsonLists) {
                    for (JSONObject receipt : extReceiptJsonBatch) {
                        Long receiptId = receipt.getLong("receiptId");
                        // Receipts without an id are skipped entirely.
                        if (receiptId == null) {
                            continue;
                        }
                        receiptIdMap.computeIfAbsent("gl_voucher", key -> new HashMap<>()).computeIfAbsent(entry.getKey(), key -> new HashSet<>()).add(receiptId);
                        receiptIdMapBatch.computeIfAbsent("gl_voucher", key -> new HashMap<>()).computeIfAbsent(entry.getKey(), key -> new HashSet<>()).add(receiptId);

                        // A receipt with a blank URL still enters the id maps but not the URL map,
                        // so the upload step walks it but skips it, and the final query excludes
                        // it.
                        String url = receipt.getString("url");
                        if (StringUtils.isNotBlank(url)) {
                            recIdUrlMap.put(receiptId, url);
                        }
                        // This writes to the field, so the isreceiptBilltypeAndIds passed to the
                        // description file also lists vouchers that have external receipts.
                        isreceiptBilltypeAndIds.computeIfAbsent("gl_voucher", key -> new HashSet<>()).add(entry.getKey());
                        billAndRefvoucherIds.computeIfAbsent("gl_voucher", key -> new HashMap<>()).computeIfAbsent(entry.getKey(), key -> new HashSet<>()).add(entry.getKey());

                    }
                    batchIndex += 1;
                    LogUtil.printLog(logger,
                        ResManager.loadKDString("本次归档的电子回单的关联单据类型是：{}，关联单据数量{}，批次{}，电子回单数量{}，电子回单id有:{}", "DefaultVoucherDataProvider_18", "fi-aef-common"),
                        "ExtReceipt", 1, batchIndex, extReceiptJsonBatch.size(), recIdUrlMap.keySet().toString());
                    LogUtil.printLog(logger, ResManager.loadKDString("本次归档的电子回单url有:{}", "DefaultVoucherDataProvider_19", "fi-aef-common"), recIdUrlMap);
                    archiveReceiptUploadFile(context, billAndRefvoucherIds, recIdUrlMap, recIdUrl2NameMap, receiptIdMapBatch);
                    receiptIdMapBatch.clear();
                }

            }
        }


        //收集所有回单
        Set<Long> receiptIdSet = recIdUrlMap.keySet();
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档的所有电子回单id有:{}", "DefaultVoucherDataProvider_10", "fi-aef-common"), receiptIdSet.toString());
        LogUtil.printLog(logger, ResManager.loadKDString("本次归档的所有电子回单url有:{}", "DefaultVoucherDataProvider_11", "fi-aef-common"), recIdUrlMap);

        Map<Long, DynamicObject> receiptDys = ElecreceiptUtils.findReceiptDataSet(receiptIdSet);

        // When no receipt data is found, no receipt description file is generated and otherData is
        // left as the earlier steps set it.
        if (receiptDys.size() > 0) {
            // 回单数据

            // 重新赋值，清空account_formdata以便再次收集信息生成描述信息
            archiveLogicUnit.getContextData().setOtherData(Collections.emptyMap());

            Map<String, Object> otherData = new HashMap<>(16);
            otherData.put("receiptDys", receiptDys);
            otherData.put("isreceiptBilltypeAndIds", isreceiptBilltypeAndIds);
            otherData.put("receiptIdMap", receiptIdMap);
            // 影像
            otherData.put("imageMap", imageMap);
            // 关联单据
            otherData.put("billAndRefvoucherIds", billAndRefvoucherIds);
            otherData.put("flag", LogicUtils.getFlag(context.getIsReverse()));
            // The "recIdUrlMap" key holds receipt id to uploaded file name, not the URL map, and
            // it is filled only when uploads ran.
            otherData.put("recIdUrlMap", recIdUrl2NameMap);
            otherData.put("accountBookNo", accountBookNo);
            otherData.put("accountBookName", accountBookName);
            otherData.put("period", period);
            otherData.put("voucherInfoMap", voucherInfoMap);
            // Filled only by archiveXbrl's evp branch, keyed by serial number; otherwise it is
            // empty.
            otherData.put("invoiceJsonMap", invoiceJsonMap);
            archiveLogicUnit.getContextData().setOtherData(otherData);
            try {

                FileUploadItem fileUploadItem = documentServerHandler.generateDescriptFile(context, archiveLogicUnit.getContextData(), DescriptType.RECEIPT_TYPE);
                archiveLogicUnit.uploadFile(fileUploadItem, billName, "DefaultVoucherDataProvider", Boolean.TRUE);
            } catch (KDBizException e) {
                // Handled like the reference description failure: bills named in the exception
                // arguments remove their vouchers from the need-archive set and from the reverse
                // key map.
                if (e.getArgs().length <= 0) {
                    throw e;
                }
                kdBizExceptions.add(e);
                Object[] errorMaps = e.getArgs();
                Map<Long, String> errorIdsMap = new HashMap<>(errorMaps.length);
                for (Object errorArg : errorMaps) {
                    Map<String, Object> errorMap = (Map<String, Object>)errorArg;
                    Long errorId = Long.valueOf(errorMap.get("errorId").toString());
                    String errorMessage = (String)errorMap.get("errorMessage");
                    errorIdsMap.put(errorId, errorMessage);
                }
                Set<Long> errorVids = new HashSet<>(16);
                for (Map.Entry<String, Map<Long, Set<Long>>> billAndRefvoucherId : billAndRefvoucherIds.entrySet()) {
                    String billtype = billAndRefvoucherId.getKey();
                    for (Map.Entry<Long, Set<Long>> refBillEntry : billAndRefvoucherId.getValue().entrySet()) {
                        Long billid = refBillEntry.getKey();
                        if (errorIdsMap.containsKey(billid)) {
                            Set<Long> errVids = refBillEntry.getValue();
                            errorVids.addAll(errVids);
                            context.getNeedArchiveIds().removeAll(errVids);
                            for (Long vId : errVids) {
                                ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
                                errorLogInfo.setBillType(context.getBillType()).setBillNo(voucherInfoMap.get(vId).getBillNo()).setBillId(vId).setSchemeId(context.getSchemeId())
                                        .setFilingPeriod(context.getPeriodId()).setOrgId(context.getOrgId()).setType(isReverse).setTraceid(RequestContext.get().getTraceId())
                                        .setErrorInfo(errorIdsMap.get(billid)).setBatchCode(context.getBatchcode());
                                errDyns.add(errorLogInfo.toDynamicObject());
                                logger.error(billName, errorIdsMap.get(billid));
                            }
                        }
                    }
                }
                Set<String> errorBillidOrUniquekeys = errorVids.stream().map(Object::toString).collect(Collectors.toSet());
                Map<String, Long> billidOrUniquekeys =
                    context.getReverseBillidOrUniquekeys().entrySet().stream().filter(entry -> !errorBillidOrUniquekeys.contains(entry.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                context.setReverseBillidOrUniquekeys(billidOrUniquekeys);
            }
        }
    }

    /**
     * 上传回单文件
     */
    private void archiveReceiptUploadFile(ArchiveContext context, Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, Map<Long, String> recIdUrlMap, Map<Long, String> recIdUrl2NameMap, Map<String, Map<Long, Set<Long>>> receiptIdMap) {
        Set<Long> receiptIdSet = recIdUrlMap.keySet();
        // Receipt records supply the trade date for file names; a receipt without a record or
        // without a date gets the text "null" in that part of the name.
        Map<Long, DynamicObject> receiptDys = ElecreceiptUtils.findReceiptDataSet(receiptIdSet);
        // 如果本次归档为补传,跳过回单上传的步骤
        if ("1".equals(isReverse)) {
            // 回单
            int count = 0;
            int okcount = 0;
            int failcount = 0;
            int sumfilecount = 0;
            // The first pass only sums receipt ids, so the summary log can tell when the last file
            // of the batch has been handled.
            for (Map.Entry<String, Map<Long, Set<Long>>> sentry : receiptIdMap.entrySet()) {
                for (Map.Entry<Long, Set<Long>> entry : sentry.getValue().entrySet()) {
                    sumfilecount += entry.getValue().size();
                }
            }
            int tempfilecount = 0;
            Set<String> urlSet = new HashSet<>(16);
            for (Map.Entry<String, Map<Long, Set<Long>>> sentry : receiptIdMap.entrySet()) {
                for (Map.Entry<Long, Set<Long>> entry : sentry.getValue().entrySet()) {
                    for (Long receiptId : entry.getValue()) {
                        tempfilecount += 1;
                        // 获取pdf
                        String url = recIdUrlMap.get(receiptId);

                        DynamicObject receiptDy = receiptDys.get(receiptId);
                        String tradedate = (receiptDy == null || receiptDy.get("tradedate") == null) ? "null" : DateUtil.format(receiptDy.getDate("tradedate"), "yyyy-MM-dd");
                        String receiptbillName = ResManager.loadKDString("电子回单", "DefaultVoucherDataProvider_15", "fi-aef-common");

                        // A blank URL skips the receipt without counting it or adding it to
                        // urlSet.
                        if (StringUtils.isNotBlank(url)) {
                            if (!urlSet.contains(url)) {
                                count += 1;
                                incrementAndSet(sentry.getKey(), entry.getKey(), billAndRefvoucherIds, receiptcountMap, 1);
                            }
                            try {
                                // URLs starting with "http" always get a generated name of receipt
                                // label, trade date and receipt id with .pdf; for example, receipt
                                // 555 gives <label>_<tradedate>_555.pdf. Other URLs keep their own
                                // file name unless they contain "configKey=".
                                if (url.startsWith("http")) {
                                    fileUploadItem.setFileName(receiptbillName + "_" + tradedate + "_" + receiptId + ".pdf");
                                    fileUploadItem.setBusinessType(13);
                                    // 如果是先转pdf的url
                                    archiveLogicUnit.setAnyFileRelatedInfo(fileUploadItem, url);
                                    archiveLogicUnit.uploadFile(fileUploadItem, billName, "DefaultVoucherDataProvider", Boolean.FALSE);
                                    recIdUrl2NameMap.put(receiptId, receiptbillName + "_" + tradedate + "_" + receiptId + ".pdf");
                                } else {
                                    //如果是具体的url,url直接在构建描述文件中作为fileuuid分歧处理
                                    String fileName = ElecreceiptUtils.getFileName(url);
                                    if (url.contains("configKey=")) {
                                        fileName = receiptbillName + "_" + tradedate + "_" + receiptId + ".pdf";
                                    }

                                    fileUploadItem.setFileName(fileName);
                                    fileUploadItem.setBusinessType(13);
                                    archiveLogicUnit.setAnyFileRelatedInfo(fileUploadItem, url);
                                    archiveLogicUnit.uploadFile(fileUploadItem, billName, "DefaultVoucherDataProvider", Boolean.FALSE);
                                    recIdUrl2NameMap.put(receiptId, fileName);
                                }
                                if (!urlSet.contains(url)) {
                                    okcount += 1;
                                    incrementAndSet(sentry.getKey(), entry.getKey(), billAndRefvoucherIds, receiptokcountMap, 1);
                                }
                            } catch (IOException e) {
                                if (!urlSet.contains(url)) {
                                    failcount += 1;
                                    incrementAndSet(sentry.getKey(), entry.getKey(), billAndRefvoucherIds, receiptfailcountMap, 1);
                                }

                                String errorMsg =
                                    String.format(ResManager.loadKDString("回单id：{%1$s}，获取回单文件失败{%2$s}", "DefaultVoucherDataProvider_16", "fi-aef-common"),
                                        receiptId, ExceptionUtils.getExceptionStackTraceMessage(e));
                                Set<Long> refVids = billAndRefvoucherIds.get(sentry.getKey()).get(entry.getKey());
                                long vId = refVids.iterator().next();
                                ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
                                errorLogInfo.setBillType(context.getBillType()).setBillNo(voucherInfoMap.get(vId).getBillNo()).setBillId(vId).setSchemeId(context.getSchemeId())
                                        .setFilingPeriod(context.getPeriodId()).setOrgId(context.getOrgId()).setType(isReverse).setTraceid(RequestContext.get().getTraceId())
                                        .setErrorInfo(errorMsg).setBatchCode(context.getBatchcode());
                                errDyns.add(errorLogInfo.toDynamicObject());
                                logger.error(billName, errorMsg);

                                throw new KDBizException(String.format(
                                        ResManager.loadKDString("获取回单文件失败{%s}", "DefaultVoucherDataProvider_9", "fi-aef-common"),
                                        ExceptionUtils.getExceptionStackTraceMessage(e)));
                            } finally {
                                urlSet.add(url);
                                LogUtil.printLog(logger, "receipt url :" + url + ",count :" + count + "/" + tempfilecount + "/" + sumfilecount + ",size :" + urlSet.size());
                                if (tempfilecount == sumfilecount || failcount > 0) {
                                    LogUtil.printLog(logger, "FileClassification.elecreceipt, batchcode :" + context.getBatchcode() + ",count :" + count + "/" + okcount + "/" + failcount);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With evp archiving enabled, it only fetches XBRL JSON per voucher, indexes it by serial
     * number and returns. Otherwise it builds an invoice XBRL file for each linked invoice bill
     * and ties it to one voucher, uploads it only when isReverse is "1", adds that voucher to the
     * need-archive set, and then processes receipts the same way.
     */
    @Override
    public void archiveXbrl(ArchiveContext context) {
        if (archiveLogicUnit.isEnableEvpArchive()) {
            voucherInvoiceJsonMap =
                ElecreceiptUtils.findXbrlJson(Long.valueOf(context.getOrgId()), Long.valueOf(context.getBooktypeId()), Long.valueOf(context.getPeriodId()), context.getIds());
            // Null lists, null entries and entries with a blank serialNo are dropped; entries that
            // share a serial number are grouped under it.
            voucherInvoiceJsonMap.values().stream().filter(Objects::nonNull).flatMap(Collection::stream).filter(Objects::nonNull).filter(json -> {
                String seqNo = json.getString("serialNo");
                return seqNo != null && !seqNo.isEmpty();
            }).forEach(json -> invoiceJsonMap.computeIfAbsent(json.getString("serialNo"), k -> new ArrayList<>()).add(json));
            return;
        }

        Map<String, DynamicObject> invoicePlgins = ArchiveUtil.getTypeWithInvoice();
        Set<String> isinvoiceSet = new HashSet<>(16);
        // Without an "isinvoice" group the set stays empty, so no invoice bills are found and only
        // receipts are processed.
        if (VATBillTypes.containsKey("isinvoice")) {
            isinvoiceSet = VATBillTypes.get("isinvoice");
        }
        // 如果是补传
        if ("2".equals(isReverse)) {
            context.setNeedArchiveIds(new HashSet<>(ids));
        }
        // Also fills voucherHeadJson, which must be populated before any invoice or receipt JSON
        // is merged with it below.
        voucherJson = ArchiveUtil.getVoucherJson(ids, voucherHeadJson);
        Map<String, Set<Long>> invoiceBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(linkUpBills, isinvoiceSet);

        // 相关联单据的单号
        Map<String, Map<Long, String>> invoicebillNos = ArchiveUtil.getBillNos(invoiceBilltypeAndIds);
        // 获取单据与会计凭证的关系
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(isinvoiceSet, linkUpBills);
        // xbrl关联的会计凭证point

        Set<Long> buildXbrlVoucherIds = new HashSet<>(16);
        billAndRefvoucherIds.forEach((key, value) -> {
            value.forEach((billid, voucherIds) -> buildXbrlVoucherIds.addAll(voucherIds));
        });

        LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档xbrl的凭证有:{}", "DefaultVoucherDataProvider_12", "fi-aef-common"), billAndRefvoucherIds);
        // 针对凭证先归档xml的发票
        if (!invoiceBilltypeAndIds.isEmpty()) {
            LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档发票xbrl的关联单据有:{}", "DefaultVoucherDataProvider_13", "fi-aef-common"), invoiceBilltypeAndIds);
            // 根据单号id 去查询关联到的凭证id
            for (Map.Entry<String, Set<Long>> sentry : invoiceBilltypeAndIds.entrySet()) {
                String refbillType = sentry.getKey();
                // Tracker relations from bill to voucher, used to decide which voucher an invoice
                // is attached to.
                Map<Long, List<Long>> dapVoucher = getDapRelation(sentry.getKey(), sentry.getValue());
                Map<Long, List<JSONObject>> billInvoice = ElecreceiptUtils.findInvoiceJson(refbillType, sentry.getValue(), invoicePlgins);
                if (billInvoice != null && billInvoice.size() > 0) {
                    // Merged invoice data by serial number, used only for ticket types listed in
                    // XbrlArchieveUtil.NEED_FIND_VOICEINFO_TICKETTYPRS.
                    Map<String, JSONObject> seqNoAndJson = XbrlArchieveUtil.getSeqNoAndJson(billInvoice);
                    // invoiceBill
                    // 调用发票接口生成XBRL
                    for (Map.Entry<Long, List<JSONObject>> entry : billInvoice.entrySet()) {
                        if (entry.getValue().size() > 0) {
                            for (JSONObject sourcejson : entry.getValue()) {
                                // The parameter defaults to true; in that case an invoice without
                                // xbrlUrl is skipped before any JSON is built.
                                if (SysParamConfig.getBoolean("ischeckxbrlurl", true)) {
                                    // 判断XBRLURL是否存在，存在再归档
                                    if (StringUtils.isBlank(sourcejson.getString("xbrlUrl"))) {
                                        continue;
                                    }
                                }
                                // json数据
                                JSONObject json = new JSONObject(new LinkedHashMap<>());
                                json.putAll(sourcejson);
                                String uniqueKey = json.getString(SEQNO);
                                String tickettype = json.getString("tickettype");
                                // For the listed ticket types, an invoice whose seqNo has no
                                // merged entry is skipped; otherwise the merged fields are laid
                                // over it.
                                if (XbrlArchieveUtil.NEED_FIND_VOICEINFO_TICKETTYPRS.contains(tickettype)) {
                                    if (!seqNoAndJson.containsKey(uniqueKey)) {
                                        continue;
                                    }
                                    json.putAll(seqNoAndJson.get(uniqueKey));
                                }
                                // 发票单据有些节点类型是集合类型，但实现是字符串，统一处理
                                if (json.containsKey("ContractNumber")) {
                                    Object contractNumberValue = json.get("ContractNumber");
                                    if (contractNumberValue instanceof String) {
                                        String contractNumber = (String)contractNumberValue;
                                        if (StringUtils.isNotBlank(contractNumber)) {
                                            Set<String> contractNumbers =
                                                Arrays.stream(contractNumber.split(",")).filter(s -> s.length() > 0).collect(Collectors.toSet());
                                            json.put("ContractNumber", String.join(",", contractNumbers));
                                        }
                                    }
                                }
                                JSONObject vJson = new JSONObject(new LinkedHashMap<>());
                                Set<Long> vids = billAndRefvoucherIds.get(refbillType).get(entry.getKey());
                                List<Long> vList = new ArrayList<>(16);
                                vList.addAll(vids);
                                // pkId selection: when tracker rows exist, they are intersected
                                // with the linked vouchers and the first match is used. For
                                // example, tracker [7, 9] and linked {9, 11} give 9; an empty
                                // intersection leaves pkId at 0 and the invoice is skipped, as the
                                // tracker ties it to a voucher not linked here. Without tracker
                                // rows, the first linked voucher in set order is used. retainAll
                                // changes the list stored in dapVoucher.
                                Long pkId = 0L;
                                // 如果发票有关联的凭证，需要先放入发票所关联的凭证json内容
                                if (dapVoucher.get(entry.getKey()) != null) {
                                    List<Long> dapList = dapVoucher.get(entry.getKey());
                                    dapList.retainAll(vList);
                                    if (dapList.size() > 0) {
                                        pkId = dapList.get(0);
                                    }
                                } else {
                                    // 发票没有单号查找凭证id,发票关联的多个凭证只归档第一个凭证
                                    pkId = vList.get(0);
                                }
                                if (pkId == 0L) {
                                    continue;
                                }
                                // Merge order decides which value wins: the invoice fields come
                                // first, then the voucher head fields overwrite any shared keys,
                                // then the line tuple and the source bill number are added.
                                vJson.put(INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE, voucherJson.get(pkId));
                                json.putAll(voucherHeadJson.get(pkId));
                                json.putAll(vJson);
                                json.put("sourcebillno", invoicebillNos.get(refbillType).get(entry.getKey()));
                                // 设定默认值
                                ArchiveUtil.setDefaultJson(json, period);
                                // Records the invoice's unique key under the chosen voucher in
                                // every mode; endProvider passes this map on.
                                voucherInvoiceMap.computeIfAbsent(pkId, value -> new HashSet<>()).add(uniqueKey);

                                // The XBRL bytes are produced and uploaded with business type 2
                                // only when isReverse is "1". The file name is the voucher id
                                // followed by the generated XBRL name. filePath is reset to null
                                // so that a path from an earlier upload is not reused.
                                if ("1".equals(isReverse)) {
                                    byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(), tickettype);
                                    if (xbrlData.length > 0) {
                                        fileUploadItem.setFilebase64(toBase64(xbrlData));
                                        fileUploadItem.setFileName(pkId + "_" + ContextUtil.createXBRLFilename(tickettype, json));
                                        fileUploadItem.setBusinessType(2);
                                        String md5 = FpyOperateUtil.fileMD5(xbrlData);
                                        fileUploadItem.setFileMD5(md5);
                                        fileUploadItem.setFileBytes(xbrlData);
                                        fileUploadItem.setFilePath(null);
                                        archiveLogicUnit.uploadFile(fileUploadItem, billName, "DefaultVoucherDataProvider", Boolean.FALSE);
                                        FileDesc fileDesc =
                                            new FileDesc(ContextUtil.createXBRLFilename(tickettype, json), md5, "xml", Integer.valueOf(xbrlData.length));
                                        xbrlDescMap.computeIfAbsent(pkId, value -> new ArrayList<>()).add(fileDesc);
                                    }
                                }

                                // Always runs, whatever the mode, so the expected file name and
                                // the voucher's place in the need-archive set are recorded even
                                // when nothing was uploaded.
                                List<Attach> attachs = xbrlFileMap.computeIfAbsent(pkId, value -> new ArrayList<>());
                                Attach attach = new Attach();
                                attach.setFileName(ContextUtil.createXBRLFilename(tickettype, json));
                                attachs.add(attach);
                                context.getNeedArchiveIds().add(pkId);
                            }
                        }
                    }
                }
            }
        }
        // Replaces the receipt bill types with the configured "isreceipt" group. archiveReceipt,
        // if it runs afterwards, uses this set only through the id map rebuilt here.
        isreceiptSet = VATBillTypes.get("isreceipt");
        isreceiptBilltypeAndIds = ArchiveUtil.getRefBilltypeAndIds(linkUpBills, isreceiptSet);
        archiveXbrlReceipt(isreceiptBilltypeAndIds);
    }

    /**
     * Builds receiver XBRL files, and in pilot mode issuer files, for each receipt of the linked
     * receipt bills. Each receipt is tied to one voucher chosen as for invoices. Nothing runs
     * unless receipt plugins are configured and there are receipt bills.
     */
    private void archiveXbrlReceipt(Map<String, Set<Long>> isreceiptBilltypeAndIds) {
        Map<String, Map<Long, String>> isreceiptbillNos = ArchiveUtil.getBillNos(isreceiptBilltypeAndIds);
        // 获取单据与会计凭证的关系
        Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds = ArchiveUtil.getBillAndRefvoucherIds(isreceiptSet, linkUpBills);

        LogUtil.printLog(logger, ResManager.loadKDString("本次需要归档xbrl回单的关联单据有:{}", "DefaultVoucherDataProvider_14", "fi-aef-common"), isreceiptBilltypeAndIds);
        Map<String, DynamicObject> receiptPlgins = ArchiveUtil.getTypeWithReceipt();
        // 标记处理的回单id
        Map<String, Map<Long, Set<Long>>> receiptIdMap = new HashMap<>(16);
        if (!isreceiptBilltypeAndIds.isEmpty() && receiptPlgins.size() > 0) {
            // 根据单号id 去查询关联到的凭证id
            for (Map.Entry<String, Set<Long>> sentry : isreceiptBilltypeAndIds.entrySet()) {
                String refbillType = sentry.getKey();
                // Same tracker lookup as for invoices; the voucher for each receipt is chosen by
                // the same intersection rule.
                Map<Long, List<Long>> dapVoucher = getDapRelation(sentry.getKey(), sentry.getValue());
                Map<Long, List<JSONObject>> billreceipt = ElecreceiptUtils.findReceiptJson(refbillType, sentry.getValue(), receiptPlgins, pageId);
                if (billreceipt != null && billreceipt.size() > 0) {
                    // 调用电子回单
                    for (Map.Entry<Long, List<JSONObject>> entry : billreceipt.entrySet()) {
                        if (entry.getValue().size() > 0) {
                            for (JSONObject sourcejson : entry.getValue()) {
                                if (sourcejson.containsKey("ContractNumber")) {
                                    Object contractNumberValue = sourcejson.get("ContractNumber");
                                    if (contractNumberValue instanceof String) {
                                        String contractNumber = (String)contractNumberValue;
                                        if (StringUtils.isNotBlank(contractNumber)) {
                                            Set<String> contractNumbers =
                                                Arrays.stream(contractNumber.split(",")).filter(s -> s.length() > 0).collect(Collectors.toSet());
                                            sourcejson.put("ContractNumber", String.join(",", contractNumbers));
                                        }
                                    }
                                }
                                // json数据
                                JSONObject json = new JSONObject(new LinkedHashMap<>());
                                json.putAll(sourcejson);
                                Set<Long> vids = billAndRefvoucherIds.get(refbillType).get(entry.getKey());
                                List<Long> vList = new ArrayList<>(16);
                                vList.addAll(vids);
                                Long pkId = 0L;
                                // 如果有关联凭证，需要先放入关联凭证json内容
                                if (dapVoucher.get(entry.getKey()) != null) {
                                    List<Long> dapList = dapVoucher.get(entry.getKey());
                                    dapList.retainAll(vList);
                                    if (dapList.size() > 0) {
                                        pkId = dapList.get(0);
                                    }
                                } else {
                                    // 发票没有单号查找凭证id,发票关联的多个凭证只归档第一个凭证
                                    pkId = vList.get(0);
                                }
                                // The tracker's vouchers are none of the linked ones: skipped, as
                                // for invoices.
                                if (pkId == 0L) {
                                    continue;
                                }
                                // 将url标记处理
                                String url = json.getString("url");
                                receiptIdMap.computeIfAbsent(refbillType, value -> new HashMap<>()).computeIfAbsent(entry.getKey(), value -> new HashSet<>())
                                        .add(json.getLong("receiptId"));

                                // Only when isReverse is "1" and the URL is not blank is the file
                                // downloaded. In pilot mode, a non-empty PDF or OFD is written to
                                // the local directory, an issuer XBRL is extracted from it by
                                // seqNo and uploaded, and both local files are deleted afterwards.
                                if ("1".equals(isReverse)) {
                                    if (StringUtils.isNotBlank(url)) {
                                        try {
                                            byte[] pdfData = FileUtils.downLoadHttpsFile(url);
                                            if (isxbrlpilot && pdfData != null && pdfData.length > 0 && (url.endsWith(".ofd") || url.endsWith(".pdf"))) {
                                                String fullUrl = FileUtils.getElecLastDir() + File.separator + ElecreceiptUtils.getFileName(url);
                                                FileUtils.writeToFile(pdfData, fullUrl);
                                                String issuerUrl = FileUtils.extractElecXBRL(fullUrl, "bker_issuer", json.getString("seqNo"));
                                                byte[] issuerData = FileUtils.getElecFile(issuerUrl);
                                                if (issuerData != null && issuerData.length > 0) {
                                                    // The issuer name reuses the receiver file name with
                                                    // "receiver" replaced by "issuer", prefixed by the
                                                    // voucher id.
                                                    String fileName = pkId + "_" + ContextUtil.createXBRLFilename("bker_receiver", json).replace("receiver", "issuer");
                                                    String md5 = FpyOperateUtil.fileMD5(issuerData);
                                                    fileUploadItem.setFilebase64(toBase64(issuerData));
                                                    fileUploadItem.setFileName(fileName);
                                                    fileUploadItem.setBusinessType(2);
                                                    fileUploadItem.setFileMD5(md5);
                                                    fileUploadItem.setFileBytes(issuerData);
                                                    fileUploadItem.setFilePath(null);
                                                    // 上传issur文件
                                                    archiveLogicUnit.uploadFile(fileUploadItem, billName, "DefaultVoucherDataProvider", Boolean.FALSE);
                                                    // 删除文件
                                                    FileUtils.deleteFile(fullUrl);
                                                    FileUtils.deleteFile(issuerUrl);
                                                    FileDesc fileDesc = new FileDesc(fileName, md5, "xml", issuerData.length);
                                                    xbrlDescMap.computeIfAbsent(pkId, value -> new ArrayList<>()).add(fileDesc);
                                                }
                                            }
                                        } catch (Exception e) {
                                            logger.error("receipt url :" + url + " :" + e);

                                            String errorMsg =
                                                String.format(ResManager.loadKDString("xbrl回单id：{%1$s}，获取回单文件失败{%2$s}", "DefaultVoucherDataProvider_17",
                                                    "fi-aef-common"), pkId, ExceptionUtils.getExceptionStackTraceMessage(e));
                                            Set<Long> refVids = billAndRefvoucherIds.get(sentry.getKey()).get(entry.getKey());
                                            long vId = refVids.iterator().next();
                                            ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
                                            errorLogInfo.setErrorInfo(errorMsg).setBillType(context.getBillType()).setBillNo(voucherInfoMap.get(vId).getBillNo()).setBillId(vId)
                                                    .setSchemeId(context.getSchemeId()).setFilingPeriod(context.getPeriodId()).setOrgId(context.getOrgId()).setType(isReverse)
                                                    .setTraceid(RequestContext.get().getTraceId()).setBatchCode(context.getBatchcode());
                                            errDyns.add(errorLogInfo.toDynamicObject());
                                            logger.error(errorMsg);
                                        }
                                    }
                                }
                                // Same merge order as for invoices: the voucher head overwrites
                                // shared keys, then the line tuple and the source bill number are
                                // added, and tickettype is forced to "bker_receiver".
                                JSONObject vJson = new JSONObject(new LinkedHashMap<>());
                                vJson.put(INFORMATIONOFACCOUNTINGDOCUMENTSTUPLE, voucherJson.get(pkId));
                                json.putAll(voucherHeadJson.get(pkId));
                                json.putAll(vJson);

                                // 设定默认值
                                ArchiveUtil.setDefaultJson(json, period);
                                // 增加单据单号
                                json.put("sourcebillno", isreceiptbillNos.get(refbillType).get(entry.getKey()));
                                // 回单需要单独生成回单hpxff文件
                                json.put("tickettype", "bker_receiver");

                                // Conversion runs in every mode, but the result is uploaded and
                                // described only when it is non-empty and isReverse is "1".
                                byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(), "bker_receiver");
                                if (xbrlData.length > 0 && "1".equals(isReverse)) {
                                    String fileName = pkId + "_" + ContextUtil.createXBRLFilename("bker_receiver", json);
                                    String md5 = FpyOperateUtil.fileMD5(xbrlData);
                                    fileUploadItem.setFilebase64(toBase64(xbrlData));
                                    fileUploadItem.setFileName(fileName);
                                    fileUploadItem.setBusinessType(2);
                                    fileUploadItem.setFileMD5(md5);
                                    fileUploadItem.setFileBytes(xbrlData);
                                    fileUploadItem.setFilePath(null);
                                    // 上传receiver文件
                                    archiveLogicUnit.uploadFile(fileUploadItem, billName, "DefaultVoucherDataProvider", Boolean.FALSE);
                                    FileDesc fileDesc = new FileDesc(fileName, md5, "xml", xbrlData.length);
                                    xbrlDescMap.computeIfAbsent(pkId, value -> new ArrayList<>()).add(fileDesc);
                                }

                                // Both the receiver and the issuer names are always recorded for
                                // the voucher, whether or not either file was produced, and the
                                // voucher is added to the need-archive set.
                                List<Attach> attachs = xbrlFileMap.computeIfAbsent(pkId, value -> new ArrayList<>());
                                Attach attach = new Attach();
                                attach.setFileName(ContextUtil.createXBRLFilename("bker_receiver", json));
                                attachs.add(attach);
                                // 回单多生成一个xml存储发票信息详情
                                Attach attach2 = new Attach();
                                attach2.setFileName(ContextUtil.createXBRLFilename("bker_receiver", json).replace("receiver", "issuer"));
                                attachs.add(attach2);
                                context.getNeedArchiveIds().add(pkId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Narrows each bill type's ids to those that match its Printsample filter range, replacing the
     * entry's set in the map it is given. Types without a Printsample or without a filter range
     * keep all their ids. If building or running the filter throws, the error is logged and that
     * type's ids stay unfiltered. A filter that matches nothing leaves the type with an empty set.
     */
    private void applyRefBillFilterRange(Map<String, Set<Long>> refBilltypeAndIds) {
        if (refBillAllInfo == null || refBillAllInfo.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Set<Long>> entry : refBilltypeAndIds.entrySet()) {
            String refBillType = entry.getKey();
            Printsample printsample = refBillAllInfo.get(refBillType);
            if (printsample == null || StringUtils.isEmpty(printsample.getFilterRange())) {
                continue;
            }
            try {
                QFilter customFilter = ArchiveSchemeHelper.getCustomQFilter(refBillType, printsample.getFilterRange());
                QFilter idsFilter = new QFilter("id", "in", entry.getValue());
                Set<Long> filteredIds = new HashSet<>();
                // The query combines the id list with the custom filter, so only ids that are both
                // linked and matching come back; the DataSet is closed by try-with-resources.
                try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName() + ".applyRefBillFilterRange", refBillType, "id",
                        new QFilter[]{idsFilter, customFilter}, null)) {
                    for (Row row : ds) {
                        filteredIds.add(row.getLong("id"));
                    }
                }
                entry.setValue(filteredIds);
            } catch (Exception e) {
                logger.error("关联单据过滤条件解析失败，跳过过滤。billType=" + refBillType, e);
            }
        }
    }

    /**
     * Runs one query per bill type to build BillInfo rows with the id, the bill number and a field
     * map. The field map comes from the type's configured XML fields, or holds only the org number
     * and name when none are configured. Bill types whose query returns null are left out of the
     * result.
     */
    private Map<String, List<BillInfo>> getLinkUpBillInfos(Map<String, Set<Long>> refBilltypeAndIds) {
        Map<String, List<BillInfo>> linkUpBillInfos = new HashMap<>();
        String algoKey = this.getClass().getName() + "getLinkUpBillInfos";
        for (Map.Entry<String, Set<Long>> refBilltype : refBilltypeAndIds.entrySet()) {
            String billType = refBilltype.getKey();

            String selectFields = ArchiveUtil.getSelectFields(billType, null);
            DynamicObjectCollection fields = ArchiveUtil.getXmlfileds(billType);
            // Column names are resolved through ArchiveUtil, so the row is read under the aliases
            // that getSelectFields produced for this bill type.
            String idField = ArchiveUtil.getFieldName(billType, "id");
            String billNoField = ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));

            DataSet set = QueryServiceHelper.queryDataSet(algoKey, billType,
                selectFields, new QFilter("id", "in", refBilltype.getValue()).toArray(), null);
            if (set != null) {
                try {

                    for (Row row : set) {
                        BillInfo billInfo = new BillInfo();
                        billInfo.setBillId(row.getLong(idField));
                        billInfo.setBillNo(row.getString(billNoField));

                        Map<String, String> fieldMap = new HashMap<>(16);
                        if (fields.size() > 0) {
                            for (DynamicObject dyn : fields) {
                                fieldMap.put(dyn.getString("xmlfiled"), ArchiveUtil.getFieldValue(row, dyn));
                            }
                        } else {
                            fieldMap.put("voucherorgnumber", row.getString("orgnumber"));
                            fieldMap.put("voucherorgname", row.getString("orgname"));
                        }
                        billInfo.setFieldMap(fieldMap);

                        linkUpBillInfos.computeIfAbsent(billType, value -> new ArrayList<>()).add(billInfo);
                    }
                } finally {
                    // Closed in finally so that an error while reading rows does not leave the
                    // DataSet open.
                    set.close();
                }
            }
        }
        return linkUpBillInfos;
    }

    /**
     * 查询关联单据对应的凭证
     */
    protected Map<Long, List<Long>> getDapRelation(String billtype, Set<Long> billids) {
        Map<Long, List<Long>> resultMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("billtype", "=", billtype);
        QFilter qFilter1 = new QFilter("sourcebillid", "in", billids);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.logicunit.fpy.getDapRelation", "ai_daptracker", "voucherid,billtype,sourcebillid",
            new QFilter[] {qFilter, qFilter1}, null)) {
            for (Row row : dataSet) {
                Long voucherId = row.getLong("voucherid");
                Long sourcebillid = row.getLong("sourcebillid");
                resultMap.computeIfAbsent(sourcebillid, value -> new ArrayList<>()).add(voucherId);
            }
        }
        return resultMap;
    }

    /**
     * Returns an empty string for null or empty input instead of encoding nothing.
     */
    protected String toBase64(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            return Base64.getEncoder().encodeToString(bytes);
        }
        return "";
    }

    /**
     * Print type 1 resolves the number through form metadata; any other type looks it up in
     * bos_print_meta. An empty string is returned when nothing is found.
     */
    protected String queryPrintId(String printSample, int printType) {
        if (printType == 1) {
            return MetadataDao.getIdByNumber(printSample, MetaCategory.Form);
        } else {
            DynamicObject printMeta =
                QueryServiceHelper.queryOne("bos_print_meta", "number, id", new QFilter("number", "=", printSample).toArray());
            if (null != printMeta) {
                return printMeta.get("id").toString();
            }
        }
        return "";
    }

    /**
     * Builds the image settings for the reference description. "enable" is set to "A" when either
     * invoice cloud configuration has a row with a non-empty client_id. The number map and image
     * system settings are added only when the bas_imageconfig record with the given number is
     * found.
     */
    private Map<String, Object> getImgConfig(Map<String, Map<Long, List<String>>> imageNumberMap) {
        Map<String, Object> imageMap = new HashMap<>();
        // 获取影像配置
        QFilter imageFilter = new QFilter("number", "=", "FPY");
        DynamicObject imagedyo = BusinessDataServiceHelper.loadSingleFromCache("bas_imageconfig", "number,imagesystermip,imageport,enable", new QFilter[] {imageFilter});
        QFilter invoiceFilter = new QFilter("client_id", "!=", "");
        if (QueryServiceHelper.exists("er_bd_kdinvoicecloudcfg", invoiceFilter.toArray()) || QueryServiceHelper.exists("er_bd_kdinvoicecloudcfgct", invoiceFilter.toArray())) {
            imageMap.put("enable", "A");
        }
        if (imagedyo != null) {
            imageMap.put("numbermap", imageNumberMap);
            imageMap.put("imagesystype", imagedyo.getString("number"));
            imageMap.put("imagesysip", imagedyo.getString("imagesystermip"));
            imageMap.put("imagesysport", imagedyo.getString("imageport"));
        }
        return imageMap;
    }

    /**
     * Adds count to the counter of every voucher linked to this bill. For example, a bill linked
     * to vouchers {1, 2} with count 3 raises both by 3, and a missing entry starts at the count.
     * The bill type and bill id must be present in the link map; if either is missing, get returns
     * null and the loop throws NullPointerException.
     */
    private void incrementAndSet(String billtype, Object billId, Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, Map<Long, Integer> countMap, int count) {
        Set<Long> refVids = billAndRefvoucherIds.get(billtype).get(billId);
        for (Long vId : refVids) {
            countMap.compute(vId, (k, v) -> v == null ? count : v + count);
        }
    }

}
