/*
 * Builds the records, file items and lookup maps that the aef archiving flow saves or uploads, all
 * through static methods. The only state they share is the thread cache that createThreadCache
 * fills. The record builders create fresh, unsaved instances from metadata (aef_acelre,
 * aef_acelre_tax, aef_acelre_rpt, aef_archieve_imagepath and the invoice pool entities) and only
 * fill fields; saving is left to the caller or to saveAefAcelreByFtp. The query helpers read
 * bos_attachment, bd_attachment, task_billimagemap, gl_filingdata and aef_bkrs and group the rows
 * into maps keyed by bill id. Report archiving calls the remote bcm print service and trims its
 * result, and invoice-pool JSON flows from insertInvoicePool into getArhievePoolDynamicObject,
 * which maps payload keys onto entity fields for each target type. Account id sets come from the
 * gl balance service or, when the skipBalanceQuery switch is on, from the full account table of
 * the period.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.constant.BillType;
import kd.fi.aef.entity.ArchiveLogInfo;
import kd.fi.aef.entity.ArchiveRangeInfo;
import kd.fi.aef.entity.Attach;
import kd.fi.aef.helper.QueryFinanceBillHelper;
import kd.fi.bd.util.AccountUtils;

/**
 * Holds only static helpers and two constant fields, so calls pass nothing to each other except
 * through ThreadCache and the objects the caller hands back in.
 */
public class SingleArchiveUtil {

	private static final Log logger = LogFactory.getLog(SingleArchiveUtil.class);
	/**
	 * Extensions an attachment must have to be kept by getAttachFile. The check ignores case, so
	 * "PDF" and "Jpg" pass, while an attachment whose extension is null matches nothing and is
	 * dropped. getIdAndAttacheFiles and getIdAndProcessAttacheFiles do not consult this list.
	 */
	private static final String[] aviliableFormat = { "jpg", "png", "jpeg", "bmp", "doc", "docx", "xlsx", "xls", "pdf" };

	/**
	 * 创建线程缓存
	 *
	 * @param billType
	 * @param ids
	 */
	public static void createThreadCache(String billType, Set<Long> ids) {
		// 查询单据分录科目信息
		DynamicObjectCollection dyns = QueryServiceHelper.query(billType,
				"id,entries.id,entries.currency.id,entries.account,entries.account.number,entries.account.fullname,entries.assgrp.value",
				new QFilter[] { new QFilter("id", "in", ids) }, "id,entries.seq");
		// The query returns one row per voucher entry, ordered by id and then entries.seq, so each
		// list holds one voucher's entries in sequence order. For id 7 with two entries and id 8
		// with one, the map ends as {"7": [row, row], "8": [row]}.
		Map<String, List<DynamicObject>> map = new HashMap<>();
		for (DynamicObject dyn : dyns) {
			// Keys are the string form of the id, so code that reads the cache must look up with a
			// String, not a Long.
			String id = dyn.getString("id");
			List<DynamicObject> dys = map.get(id);
			if (dys == null || dys.isEmpty()) {
				dys = new ArrayList<>();
				dys.add(dyn);
				map.put(id, dys);
			} else {
				dys.add(dyn);
				map.put(id, dys);
			}
		}
		// Replaces whatever the current thread had cached under "glVoucher". An empty id set still
		// stores an empty map, so the key is always present after this call.
		ThreadCache.put("glVoucher", map);
	}

	/**
	 * 生成文件对象
	 *
	 * @param tenantId
	 * @param accountId
	 * @param pdfData
	 * @param billid
	 * @param billType
	 * @return
	 */
	public static FileItem getFileItem(String tenantId, String accountId, byte[] pdfData, String billid, String billType) {
		// The stream wraps pdfData directly, without copying, and is handed to the FileItem so the
		// upload reads from the caller's array.
		InputStream in = new ByteArrayInputStream(pdfData);
		// The file name is only the bill id plus ".pdf", so bill 123 gives "123.pdf".
		// FileNameUtils builds the storage path around that name from tenant, account and bill
		// type.
		String fileName = billid + ".pdf";
		FileItem fileItem = new FileItem(fileName,
				FileNameUtils.getBillImageFileName(tenantId, accountId, billType, fileName), in);
		return fileItem;
	}

	/**
	 * 动态插入单据信息,返回动态对象
	 *
	 * @param url
	 * @param billType
	 * @param imageType
	 * @param billId
	 * @param userId
	 * @param filename
	 * @param date
	 * @return
	 */
	public static DynamicObject getBillPathDynamicObject(String url, String billType, int imageType, Long billId,
			Long userId, String filename, Date date) {
		// Creates an unsaved aef_archieve_imagepath instance recording where one image of a bill
		// was stored, its type, file name, time and the archiving user. Saving happens elsewhere,
		// for example in saveAefAcelreByFtp.
		MainEntityType type = EntityMetadataCache.getDataEntityType("aef_archieve_imagepath");
		DynamicObject temp = (DynamicObject) type.createInstance();
		temp.set("billid", billId);
		temp.set("imagetype", imageType);
		temp.set("imagepath", url);
		temp.set("billtype", billType);
		temp.set("filename", filename);
		temp.set("archievetime", date);
		temp.set("archieveid", userId);

		return temp;
	}

	/**
	 * aef_acelre表全量保存 动态创建对象
	 *
	 * @param billType
	 *            单据类型
	 * @param application
	 *            归档报文类型
	 * @param schemeId
	 *            归档方案
	 * @param row
	 *            单据行
	 * @param userId
	 *            用户ID
	 * @param date
	 *            业务时间
	 * @param uploadway
	 *            归档方式
	 * @param optype
	 *            操作类型
	 * @param reason
	 *            操作原因
	 * @return
	 */
	public static DynamicObject getArhieveRecordDynamicObject(String billType, String application, String schemeId,
			Row row, Long userId, Date date, String uploadway, String optype, String reason, Date billbizdate,
			String uniquekey, String batchCode) {

		// Builds one unsaved aef_acelre record for an archived bill; the caller decides when and
		// with what else to save it.
		MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre");
		DynamicObject temp = (DynamicObject) type.createInstance();

		temp.set("billtype", billType);
		temp.set("application", application);
		// schemeId must be a numeric string. Long.valueOf throws NumberFormatException on null or
		// on text such as "abc", and that aborts the build after only the bill type and
		// application have been set.
		temp.set("wayid", Long.valueOf(schemeId));
		// With a null row, only the scheme, batch, operation and audit fields are filled, and bill
		// number, bill id, org and period keep the instance defaults.
		if (null != row) {
			// Row column names go through ArchiveUtil.getFieldName with the bill type, and the
			// bill number column comes from QueryFinanceBillHelper.getBillNo. The row must
			// therefore come from a query that used the same naming, or getString and getLong will
			// not find the columns.
			temp.set("billno", row.getString(ArchiveUtil.getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType))));
			temp.set("billid", row.getLong(ArchiveUtil.getFieldName(billType, "id")));
			temp.set("org", row.getLong("org"));
			// Only these bill types store a filing period, read from the periodid column, and
			// gl_voucher also stores booktypeid as booktype. Rows for other bill types need not
			// contain those columns.
			if ("gl_voucher".equals(billType)) {
				temp.set("filingperiod", row.getLong("periodid"));
				temp.set("booktype", row.getLong("booktypeid"));
			}
			if ("fa_card_fin".equals(billType)) {
				temp.set("filingperiod", row.getLong("periodid"));
			}
			if ("cas_balanceadjust".equals(billType) || "cas_bankstatement".equals(billType)) {
				temp.set("filingperiod", row.getLong("periodid"));
			}
		}
		temp.set("batchcode", batchCode);
		temp.set("uploadway", uploadway);
		temp.set("type", optype);
		temp.set("reason", reason);
		temp.set("billbizdate", billbizdate);
		temp.set("uniquekey", uniquekey);

		// Every record is created already in status "C". The one user id fills the filer, creator,
		// auditor and modifier fields, and the one date fills execution, creation and modification
		// time.
		temp.set("billstatus", "C");
		temp.set("filingid", userId);
		temp.set("creator", userId);
		temp.set("auditor", userId);
		temp.set("modifier", userId);
		temp.set("fexetime", date);
		temp.set("createtime", date);
		temp.set("modifytime", date);
		return temp;
	}

	/**
	 * 动态创建对象
	 *
	 * @param archiveLogInfo
	 *            归档待保存信息
	 * @return
	 */
	public static DynamicObject getTaxArhieveDynamicObject(ArchiveLogInfo archiveLogInfo) {

		// Tax counterpart of getArhieveRecordDynamicObject. All values are copied from
		// archiveLogInfo as they are, with no parsing, so wayid takes whatever getSchemeId returns
		// and no NumberFormatException can occur here.
		MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre_tax");
		DynamicObject temp = (DynamicObject) type.createInstance();

		temp.set("billtype", archiveLogInfo.getBilltype());
		temp.set("application", archiveLogInfo.getApplication());
		temp.set("wayid", archiveLogInfo.getSchemeId());
		temp.set("billno", archiveLogInfo.getBillno());
		temp.set("billid", archiveLogInfo.getBillid());
		temp.set("org", archiveLogInfo.getOrgId());
		temp.set("batchcode", archiveLogInfo.getBatchCode());
		temp.set("uploadway", archiveLogInfo.getUploadway());
		temp.set("type", archiveLogInfo.getType());
		temp.set("reason", archiveLogInfo.getReason());
		temp.set("billbizdate", archiveLogInfo.getBillbizdate());
		temp.set("group", archiveLogInfo.getGroupId());
		temp.set("otherdata_tag", archiveLogInfo.getOtherdata());
		temp.set("filingperiod", archiveLogInfo.getPeriod());
		temp.set("taxarchivedata", archiveLogInfo.getTaxarchivedata());
		temp.set("group", archiveLogInfo.getGroupId());
		temp.set("skssqq", archiveLogInfo.getSkssqq());
		temp.set("skssqz", archiveLogInfo.getSkssqz());

		// Status, user and time fields follow the same pattern as the other builders: status "C",
		// one user for all four user fields, and one date for all three time fields.
		temp.set("billstatus", "C");
		temp.set("filingid", archiveLogInfo.getUserId());
		temp.set("creator", archiveLogInfo.getUserId());
		temp.set("auditor", archiveLogInfo.getUserId());
		temp.set("modifier", archiveLogInfo.getUserId());
		temp.set("fexetime", archiveLogInfo.getDate());
		temp.set("createtime", archiveLogInfo.getDate());
		temp.set("modifytime", archiveLogInfo.getDate());
		return temp;
	}

	/**
	 * 调用bcm打印服务
	 *
	 * @param context
	 * @return 服务返回数据
	 */
	public static Map<String, String> invokeBcmPrintService(ArchiveContext context) {
		// 初始化报表范围入参对象
		ArchiveRangeInfo info = SerializationUtils.fromJsonString(context.getArchiverange(), ArchiveRangeInfo.class);
		// 初始化打印服务入参集合
		Map<String, Object> param = new HashMap<>(8);
		// The range JSON stored on the context supplies model, organisations, report templates,
		// currency and amount unit. Scene, fiscal year and period come from the context itself.
		param.put("modelId", info.getModelId());
		Map<Long, Integer> orgs = new HashMap<>(2);
		String orgJson = info.getOrgJson();
		// orgJson is a JSON array of objects whose "id" and "scope" are parsed to numbers;
		// [{"id":"100","scope":"2"}] gives the orgs map {100=2}. A missing or non-numeric value
		// throws NumberFormatException before the service is called, and it is not wrapped by the
		// catch below.
		List<Map<String, String>> orgList = SerializationUtils.fromJsonString(orgJson, List.class);
		for (Map<String, String> map : orgList) {
			orgs.put(Long.parseLong(map.get("id")), Integer.parseInt(map.get("scope")));
		}
		param.put("orgs", orgs);
		param.put("templateIds", info.getReportEntityIds());
		param.put("currencyId", info.getCurrencyId());
		param.put("dataUnit", info.getAmountUnit());
		param.put("scenarioId", context.getBcmscene());
		param.put("fyId", context.getBcmfy());
		param.put("periodId", context.getBcmperiod());
		param.put("isOnlyReport", Boolean.TRUE);

		// 权限校验，true为需要校验，false为不需要校验
		boolean mergeRptArchiveCheckAuth = context.isMergeRptArchiveCheckAuth();
		// The permission flag is passed unchanged. The needAttach flag that follows is true only
		// when getIsArchieveAttach equals "1"; null or any other text gives false.
		param.put("permCheck", mergeRptArchiveCheckAuth);
		// 是否需要附件
		param.put("needAttach", "1".equals(context.getIsArchieveAttach()));
		// 使用后台配置的域名
		RequestContext.get().setClientFullContextPath(ConfigurationUtil.getString("domain.contextUrl"));
		// The client context path set just above stays on RequestContext after this method
		// returns, whether or not the call succeeds. Any exception from the remote call, the
		// filtering or the logging is logged with its stack trace and rethrown as a KDBizException
		// whose message carries that trace, so callers only ever see one exception type.
		try {
			// 调用打印服务
			final Map<String, String> result = invokeBcmPrintService(param);
			return result;
		} catch (final Exception e) {
			logger.error(String.format("归档失败：{%s}", ExceptionUtils.getExceptionStackTraceMessage(e)));
			throw new KDBizException(String.format(
					ResManager.loadKDString("调用报表归档接口失败，原因为“%s”。", "ArchiveReportFormByDowJonesLogicUnit_2", "fi-aef-common", new Object[0]),
					ExceptionUtils.getExceptionStackTraceMessage(e)));
		}
	}

	/**
	 * 报表归档
	 *
	 * @param param
	 * @return
	 */
	private static Map<String, String> invokeBcmPrintService(Map<String, Object> param) {
		// 报表归档入参
		LogUtil.printLog(logger, ResManager.loadKDString("报表归档入参：{}", "SingleArchiveUtil_2", "fi-aef-common", new Object[0]), param);
		// Calls getPrintUrls on the bcm ReportPrintMsService with the whole param map as its
		// single argument. The unchecked cast assumes the service answers with a String-to-String
		// map.
		Map<String, String> result = (Map<String, String>) DispatchServiceHelper.invokeBizService("fi", "bcm",
				"ReportPrintMsService", "getPrintUrls", new Object[] { param });
		LogUtil.printLog(logger,
				ResManager.loadKDString("报表归档参数：{}，返回值 ：{}", "SingleArchiveUtil_0", "fi-aef-common", new Object[0]), param,
				result);
		// 仅保留文件信息
		if (null != result) {
			// Drops entries with a null key and every key ending in "_0" except type_0, attach_0,
			// msg_0 and date_0, while all other keys pass. For {"url_0":a, "url_1":b, "msg_0":c}
			// the result is {"url_1":b, "msg_0":c}. Collectors.toMap builds a new HashMap and
			// throws NullPointerException if a kept entry has a null value.
			result = result.entrySet().stream()
					.filter(r -> !(null == r.getKey() || (r.getKey().endsWith("_0") && !r.getKey().equals("type_0")
							&& !r.getKey().equals("attach_0") && !r.getKey().equals("msg_0") && !r.getKey().equals("date_0"))))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		} else {
			// A null service reply becomes an immutable empty map, so callers never receive null
			// but also cannot add entries to the result.
			result = Collections.emptyMap();
		}
		LogUtil.printLog(logger,
				ResManager.loadKDString("处理后报表归档参数：{}，返回值 ：{}", "SingleArchiveUtil_1", "fi-aef-common", new Object[0]), param,
				result);
		return result;
	}

	/**
	 * 动态创建对象
	 *
	 * @return
	 */
	public static DynamicObject getRptArhieveRecordDynamicObject(String schemeId, Long userId, Date date, String uploadway,
			String optype, String reason, Date billbizdate, String uniquekey, long bcmscene, long bcmfy, long bcmperiod,
			String batchcode) {
		// 报表归档信息
		MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre_rpt");
		// Report records use aef_acelre_rpt and always carry billtype "aef_rpt", whatever the
		// caller archives.
		DynamicObject temp = (DynamicObject) type.createInstance();
		temp.set("wayid", Long.valueOf(schemeId));
		temp.set("uploadway", uploadway);
		temp.set("type", optype);
		temp.set("reason", reason);
		temp.set("billbizdate", billbizdate);
		temp.set("uniquekey", uniquekey);
		// 从唯一键中解析组织和模板
		if (StringUtils.isNotEmpty(uniquekey)) {
			// uniquekey is split on underscores with the org id first and the template id second,
			// and only keys with 3 or 4 parts are parsed. "101_202_9" sets bcmorgid 101 and
			// bcmtemplateid 202, while "101_202" or a five-part key leaves both unset. A
			// non-numeric first or second part throws NumberFormatException.
			String[] arr = uniquekey.split("_");
			if (arr.length == 3 || arr.length == 4) {
				temp.set("bcmorgid", Long.parseLong(arr[0]));
				temp.set("bcmtemplateid", Long.parseLong(arr[1]));
			}
		}
		temp.set("billtype", "aef_rpt");
		temp.set("bcmscene", bcmscene);
		temp.set("bcmfy", bcmfy);
		temp.set("bcmperiod", bcmperiod);
		temp.set("batchcode", batchcode);

		// 需要回写状态
		if (SysParamConfig.getBoolean("needwritebackstatus", false)) {
			temp.set("status", "2");
		}
		temp.set("billstatus", "C");
		temp.set("filingid", userId);
		temp.set("creator", userId);
		temp.set("auditor", userId);
		temp.set("modifier", userId);

		temp.set("fexetime", date);
		temp.set("createtime", date);
		temp.set("modifytime", date);
		return temp;
	}

	/**
	 * 获取附件
	 *
	 * @param billType
	 * @param ids
	 * @return DataSet
	 */
	public static DataSet getAttacheDynamicObjects(String billType, Set<Long> ids) {
		// Returns the open DataSet rather than a collection, so the caller must iterate and close
		// it. The ids are matched against finterid in string form, and no order-by is given, so
		// the row order is not fixed.
		QFilter filter = new QFilter("fbilltype", "=", billType);
		QFilter filter2 = new QFilter("finterid", "in",
				ids.stream().map(x -> x.toString()).collect(Collectors.toSet()));
		QFilter[] filters = new QFilter[] { filter, filter2 };
		DataSet attaches = QueryServiceHelper.queryDataSet("getAttacheDynamicObjects",
				"bos_attachment", "finterid,fattachmentname,ffileid,fextname", filters, null);
		return attaches;
	}

	public static void saveAefAcelreByFtp(ArrayList<DynamicObject> dynamicObjects,
			ArrayList<DynamicObject> filePaths) {
		// Saves the archive records first and the image-path records second, each as one batch.
		// Empty lists are passed as empty arrays.
		SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[] {}));
		SaveServiceHelper.save(filePaths.toArray(new DynamicObject[] {}));

	}

	/**
	 * 获取FileItem对象
	 *
	 * @param tenantId
	 * @param accountId
	 * @param pdfData
	 * @param billType
	 * @param map
	 * @return FileItem对象
	 */
	public static FileItem getReportFileItem(String tenantId, String accountId, byte[] pdfData, String billType,
			Map<String, Object> map) {
		InputStream in = new ByteArrayInputStream(pdfData);
		// The period part of the name is a single period when start and end match, and "start-end"
		// otherwise. With billType "rpt", org 100, start 5 and end 7 the name is
		// "rpt-100-5-7.pdf"; with 5 and 5 it is "rpt-100-5.pdf".
		String periodStr = "";
		// String.valueOf turns a missing key into the text "null". With both periods missing, they
		// compare equal and the name ends "-null.pdf".
		String startperiod = String.valueOf(map.get("startperiod"));
		String endperiod = String.valueOf(map.get("endperiod"));
		if (startperiod.equals(endperiod)) {
			periodStr = startperiod;
		} else {
			periodStr = startperiod + "-" + endperiod;
		}

		String fileName = billType + "-" + String.valueOf(map.get("org")) + "-" + periodStr + ".pdf";

		// Uses the report-image path of FileNameUtils, whereas getFileItem uses the bill-image
		// path.
		FileItem fileItem = new FileItem(fileName,
				FileNameUtils.getRptImageFileName(tenantId, accountId, billType, fileName), in);
		return fileItem;
	}

	/**
	 * aef_acelre表全量保存 动态创建对象
	 *
	 * @param billType
	 * @param map
	 * @return
	 */
	public static DynamicObject getArhieveRecordRptDynamicObject(String billType, String appId, String schemeId,
			Map<String, Object> map, Date date, String uploadway, Long billId, Long userId, String optype,
			String reason, Date billbizdate, String uniquekey, String batchcode, Long booktypeId) {

		// aef_acelre record for report-style archives. Org and end period come from the map, and
		// billno holds the description BillType gives for the bill type rather than a real bill
		// number.
		MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre");
		DynamicObject temp = (DynamicObject) type.createInstance();
		temp.set("billtype", billType);
		temp.set("application", appId);
		temp.set("wayid", Long.valueOf(schemeId));
		temp.set("org", map.get("org"));
		// Only the end period is stored as filingperiod, so for a start-to-end range the start is
		// not recorded on the record.
		temp.set("filingperiod", map.get("endperiod"));
		temp.set("billno", BillType.getBillTypeDesc(billType));
		temp.set("billid", billId);
		temp.set("uploadway", uploadway);
		temp.set("type", optype);
		temp.set("reason", reason);
		temp.set("billbizdate", billbizdate);
		temp.set("uniquekey", uniquekey);
		temp.set("batchcode", batchcode);
		temp.set("booktype", booktypeId);

		temp.set("billstatus", "C");
		temp.set("filingid", userId);
		temp.set("creator", userId);
		temp.set("auditor", userId);
		temp.set("modifier", userId);
		temp.set("fexetime", date);
		temp.set("createtime", date);
		temp.set("modifytime", date);

		return temp;
	}

	public static DynamicObject getArhieveSubledDynamicObject(String billType, String accountNumber, String appId,
			String schemeId, Map<String, Object> map, Date date, String uploadway, Long billId, Long userId,
			String optype, String reason, Date billbizdate, String uniquekey, String batchcode, Long booktypeId) {

		// Same layout as getArhieveRecordRptDynamicObject, except that billno holds the account
		// number, so each record is told apart by its account.
		MainEntityType type = EntityMetadataCache.getDataEntityType("aef_acelre");
		DynamicObject temp = (DynamicObject) type.createInstance();
		temp.set("billtype", billType);
		temp.set("application", appId);
		temp.set("wayid", Long.valueOf(schemeId));
		// Map values are stored as they come, so org and endperiod must already hold types the
		// entity fields accept.
		temp.set("org", map.get("org"));
		temp.set("filingperiod", map.get("endperiod"));
		temp.set("billno", accountNumber);
		temp.set("billid", billId);
		temp.set("uploadway", uploadway);
		temp.set("type", optype);
		temp.set("reason", reason);
		temp.set("billbizdate", billbizdate);
		temp.set("uniquekey", uniquekey);
		temp.set("batchcode", batchcode);
		temp.set("booktype", booktypeId);

		temp.set("billstatus", "C");
		temp.set("filingid", userId);
		temp.set("creator", userId);
		temp.set("auditor", userId);
		temp.set("modifier", userId);
		temp.set("fexetime", date);
		temp.set("createtime", date);
		temp.set("modifytime", date);

		return temp;
	}

	/**
	 * 获取附件
	 *
	 * @param billType
	 * @param ids
	 * @return
	 */
	public static Map<Long, ArrayList<Map<String, String>>> getAttachFile(String billType, Set<Long> ids) {
		// Groups the attachments of the given bills by bill id, keeping for each only its file
		// name and the ffileid value under "url".
		Map<Long, ArrayList<Map<String, String>>> map = new HashMap<>(16);
		QFilter filter = new QFilter("fbilltype", "=", billType);
		QFilter filter2 = new QFilter("finterid", "in",
				ids.parallelStream().map(x -> String.valueOf(x)).collect(Collectors.toSet()));
		QFilter[] filters = new QFilter[] { filter, filter2 };
		try (DataSet set = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SingleArchiveUtil.getAttachFile",
				"bos_attachment", "finterid,fattachmentname,ffileid,fextname", filters, "finterid")) {
			for (Row row : set) {
				String type = row.getString("fextname");
				// 附件格式不合法直接过滤
				if (!Arrays.stream(aviliableFormat).anyMatch(format -> format.equalsIgnoreCase(type))) {
					continue;
				}
				String fileName = row.getString("fattachmentname");
				String url = row.getString("ffileid");
				// finterid is read back as a Long to key the result map, although the filter compared
				// it as text.
				Long billId = row.getLong("finterid");

				Map<String, String> filedMap = new HashMap<>();
				filedMap.put("fileName", fileName);
				filedMap.put("url", url);

				ArrayList<Map<String, String>> maplist = map.get(billId);

				// A list is created only on a bill's first accepted attachment. Bills whose
				// attachments were all filtered out therefore get no key at all rather than an empty
				// list.
				if (maplist == null || maplist.isEmpty()) {
					ArrayList<Map<String, String>> mapList = new ArrayList<>();
					mapList.add(filedMap);
					map.put(billId, mapList);
				} else {
					maplist.add(filedMap);
					map.put(billId, maplist);
				}
			}
		}
		return map;
	}

	/**
	 * @param billType
	 *            单据标识
	 * @param ids
	 *            单据id
	 */
	public static Map<Long, List<Attach>> getIdAndAttacheFiles(String billType, Set<Long> ids) {
		// Unlike getAttachFile, this keeps every attachment whatever its extension. It returns
		// Attach objects with bill id, bill type, extension, name and file id, grouped by bill id.
		Map<Long, List<Attach>> map = new HashMap<>();
		List<QFilter> qfilters = new ArrayList<>();
		qfilters.add(new QFilter("fbilltype", "=", billType));
		qfilters.add(new QFilter("finterid", "in",
				ids.parallelStream().map(x -> String.valueOf(x)).collect(Collectors.toSet())));
		String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getIdAndAttaches";
		// try-with-resources closes the DataSet even if building an Attach fails part way.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_attachment",
				"fextname,fbilltype,ffileid,finterid,fattachmentname", qfilters.toArray(new QFilter[0]), "finterid")) {
			for (Row row : dataSet) {
				Long id = row.getLong("finterid");
				Attach attach = new Attach();
				attach.setBillId(row.getString("finterid"));
				attach.setBillType(billType);
				attach.setExtName(row.getString("fextname"));
				attach.setFileName(row.getString("fattachmentname"));
				attach.setUrl(row.getString("ffileid"));
				// computeIfAbsent creates the list the first time a bill id appears. Bills without
				// attachments get no entry.
				map.computeIfAbsent(id, value -> new ArrayList<>()).add(attach);
			}
		}
		return map;
	}

	/**
	 * 获取流程附件
	 *
	 * @param billType
	 * @param id
	 * @return
	 */
	public static List<Attach> getIdAndProcessAttacheFiles(String billType, Long id) {
		// Collects the attachment ids from every approval entry the workflow returns for this
		// bill. The set merges ids that occur more than once, and the map keys themselves are not
		// needed.
		Map<String, List<ApprovalAttachmentInfo>> processAttachments = WorkflowServiceHelper
				.getProcessAttachmentsInfo(billType, id.toString());
		Set<Long> fids = new HashSet<>();
		for (Map.Entry<String, List<ApprovalAttachmentInfo>> entry : processAttachments.entrySet()) {
			for (ApprovalAttachmentInfo processAttachment : entry.getValue()) {
				// Long.valueOf needs each id to be numeric; otherwise NumberFormatException stops
				// the whole lookup.
				fids.add(Long.valueOf(processAttachment.getId()));
			}
		}
		List<Attach> list = new ArrayList<>();
		String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getIdAndProcessAttacheFiles";
		// Reads the collected ids from bd_attachment and maps its type, name and url into Attach.
		// Every result carries the given bill id and bill type rather than anything read from the
		// row.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bd_attachment",
				"number,name,type,url,size", new QFilter[] { new QFilter("id", "in", fids) }, null)) {
			for (Row row : dataSet) {
				Attach attach = new Attach();
				attach.setBillId(id.toString());
				attach.setBillType(billType);
				attach.setExtName(row.getString("type"));
				attach.setFileName(row.getString("name"));
				attach.setUrl(row.getString("url"));
				list.add(attach);
			}
		}
		return list;
	}

	/**
	 * Builds a two-level map: billtype column → bill id → image numbers from task_billimagemap.
	 * The filter restricts the outer key to the requested type.
	 */
	public static Map<String, Map<Long, List<String>>> getImageNumberMap(String billType, Set<Long> ids) {
		Map<String, Map<Long, List<String>>> map = new HashMap<>(16);
		List<QFilter> qfilters = new ArrayList<>(16);
		qfilters.add(new QFilter("billtype", "=", billType));
		// As with the attachment queries, the bill ids are compared in string form.
		qfilters.add(new QFilter("billid", "in",
				ids.parallelStream().map(x -> String.valueOf(x)).collect(Collectors.toSet())));
		String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getImageNumberMap";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "task_billimagemap",
				"billid,billtype,imagenumber", qfilters.toArray(new QFilter[0]), "billid")) {
			for (Row row : dataSet) {
				Long id = row.getLong("billid");
				String billtype = row.getString("billtype");
				// Both levels are created on first use. A bill with several images collects all
				// its numbers, in the order the query returns them within that bill.
				Map<Long, List<String>> imageNumberMap = map.computeIfAbsent(billtype, value -> new HashMap<>());
				List<String> imageNumbers = imageNumberMap.computeIfAbsent(id, value -> new ArrayList<>());
				imageNumbers.add(row.getString("imagenumber"));
			}
		}
		return map;
	}

	/**
	 * 删除电子对账单关联的银企联数据
	 *
	 * @param needArchiveIds
	 */
	public static void deleteBkrs(Set<Long> needArchiveIds) {
		// Finds the aef_bkrs rows whose billid is in needArchiveIds and removes them through the
		// platform "delete" operation by their own ids. The set is sized to the input as a guess
		// only.
		Set<Long> idSet = new HashSet<>(needArchiveIds.size());
		QFilter idFilter = new QFilter("billid", "in", needArchiveIds);
		DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractArchiveLogicUnit.deleteBkrs", "aef_bkrs", "id", idFilter.toArray(), null);
		try (DataSet ds = dataSet) {
			for (Row row : dataSet) {
				idSet.add(row.getLong("id"));
			}
		}
		// With no matching rows the operation is still invoked, with an empty id array.
		OperationServiceHelper.executeOperate("delete", "aef_bkrs", idSet.toArray(), OperateOption.create());
	}

	/**
	 * 生成对应的票据池数据
	 *
	 * @param vatInvoiceMap
	 * @param json
	 * @param tickettype
	 * @param vid
	 * @param voucherJson
	 */
	public static void insertInvoicePool(Map<String, Set<DynamicObject>> vatInvoiceMap, JSONObject json,
			String tickettype, Long vid, Map<Long, JSONObject> voucherJson, String refbillType, Long refbillId) {
		String billType = "";
		// Maps the ticket type to the pool entity that will hold it. A ticket type not listed
		// matches no case, and billType keeps its initial value.
		switch (tickettype) {
		case "atr_receiver":
			billType = "aef_atrreceiver";
			break;
		case "rai_receiver":
			billType = "aef_raireceiver";
			break;
		case "bkrs":
			billType = "aef_bkrs";
			break;
		case "bker_receiver":
			billType = "aef_bkerreceiver";
			break;
		case "inv_ord_receiver":
			billType = "aef_invordreceiver";
			break;
		case "inv_spcl_receiver":
			billType = "aef_invspclreceiver";
			break;
		case "inv_tlf_receiver":
			billType = "aef_invtlfreceiver";
			break;
		case "ntrev_gpm_receiver":
			billType = "aef_ntrevgpmreceiver";
			break;
		case "einv_ord_receiver":
			billType = "aef_einvordreceiver";
			break;
		case "einv_spcl_receiver":
			billType = "aef_einvspclreceiver";
			break;
		case "efi":
			billType = "aef_efi";
			break;
		default:
			break;
		}
		// The accounting-document tuple is removed before building, so it is left out of the
		// largejson_tag text that getArhievePoolDynamicObject stores. The removal also changes the
		// caller's json object.
		json.remove("InformationOfAccountingDocumentsTuple");
		DynamicObject dyn = getArhievePoolDynamicObject(json, billType, vid, voucherJson, refbillType, refbillId);
		// Pool objects are collected per target entity name in a HashSet, so each call adds one
		// object under its entity's key.
		vatInvoiceMap.computeIfAbsent(billType, value -> new HashSet<>()).add(dyn);
	}

	/**
	 * 生成对应的票据池对象
	 *
	 * @param json
	 * @param billType
	 * @return
	 */
	public static DynamicObject getArhievePoolDynamicObject(JSONObject json, String billType, Long vId,
			Map<Long, JSONObject> voucherJson, String refbillType, Long refbillId) {

		// Creates a fresh instance of the target pool entity. Which fields exist depends on
		// billType, so each case below sets only that entity's own fields.
		MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
		DynamicObject temp = (DynamicObject) type.createInstance();
		// org is first taken from the invoice json, and for every type except aef_bkrs it is then
		// replaced by the org from the voucher json. voucherJson must therefore contain vId, or a
		// NullPointerException follows.
		temp.set("org", json.get("org"));
		temp.set("sourcebillno", json.get("sourcebillno"));
		// 银企联单据，没有关联关系
		if (!"aef_bkrs".equals(billType)) {
			temp.set("org", voucherJson.get(vId).get("org"));
			temp.set("billtype", refbillType);
			temp.set("billid", refbillId);
			temp.set("directvoucherid", vId);
		} else {
			// Bank statements take billid from the json and are tagged as bei_elecstatement. The
			// aef_bkrs case further down then replaces billid with seqNo.
			temp.set("billid", json.get("billid"));
			temp.set("billtype", "bei_elecstatement");
		}
		temp.set("archivedate", new Date());
		temp.set("xbrlurl", json.get("xbrlUrl"));
		// largejson_tag keeps the whole remaining payload as text next to the mapped fields.
		temp.set("largejson_tag", json.toString());
		// Each case maps the JSON keys of one payload type to entity fields. Flags go through
		// getBooleanValue, dates are parsed with the yyyy-MM-dd pattern, and every case except
		// aef_bkrs ends with setEntry adding the voucher link row.
		switch (billType) {
			case "aef_invordreceiver":
				temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
				temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
				temp.set("uniquecode", json.get("UniqueCodeOfInvoice"));
				temp.set("nameofseller", json.get("NameOfSeller"));
				temp.set("taxsocialcreditcode",
						json.get("TaxpayerIdentificationNumberUnifiedSocialCreditCodeOfSeller"));
				temp.set("totalamountexcludingtax", json.get("TotalAmountExcludingTax"));
				temp.set("totaltaxamount", json.get("TotalTaxAmount"));
				temp.set("taxincludedamountinfigure", json.get("TaxIncludedAmountInFigures"));
				temp.set("dateofissue", DateUtil.stringToDate(json.getString("DateOfIssue"), "yyyy-MM-dd"));
				temp.set("contractnumber", json.get("ContractNumber"));
				temp.set("matchingstate", json.get("MatchingStateBetweenBusinessDocumentsAndVatEInvoice"));
				temp.set("amortizationmethod",
						json.get("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets"));
				// Flags are stored as 0 or 1; getBooleanValue decides which inputs count as true.
				temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
				temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherInvoiceHasBeenChecked")));
				temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
				temp.set("hasbeenfsos", getBooleanValue(json.get("WhetherInvoiceHasBeenFactoredSoldOrSecuritized")));
				temp.set("hasbeenpaid", getBooleanValue(json.get("WhetherInvoiceHasBeenPaid")));
				temp.set("electronicnumber", json.get("NumberOfBankElectronicReceipt"));
				temp.set("beginperiod", json.get("BeginningOfExpenditurePeriodUnderAccrualBasis"));
				temp.set("endperiod", json.get("EndOfExpenditurePeriodUnderAccrualBasis"));
				temp.set("hasbeencompleted",
						getBooleanValue(json.get("WhetherPreTaxDeductionOfIncomeTaxHasBeenCompleted")));
				temp.set("beginyear", json.get("BeginningOfPreTaxDeductionYearOfIncomeTax"));
				temp.set("endyear", json.get("EndOfPreTaxDeductionYearOfIncomeTax"));
				// Adds the single voucher entry for vId from the voucher json, the same step every
				// invoice case ends with.
				setEntry(temp, voucherJson.get(vId), vId);
				break;
			case "aef_invspclreceiver":
				temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
				temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
				temp.set("uniquecode", json.get("UniqueCodeOfInvoice"));
				temp.set("nameofseller", json.get("NameOfSeller"));
				temp.set("taxsocialcreditcode",
						json.get("TaxpayerIdentificationNumberUnifiedSocialCreditCodeOfSeller"));
				temp.set("totalamountexcludingtax", json.get("TotalAmountExcludingTax"));
				temp.set("totaltaxamount", json.get("TotalTaxAmount"));
				temp.set("taxincludedamountinfigure", json.get("TaxIncludedAmountInFigures"));
				temp.set("dateofissue", DateUtil.stringToDate(json.getString("DateOfIssue"), "yyyy-MM-dd"));
				temp.set("contractnumber", json.get("ContractNumber"));
				temp.set("matchingstate", json.get("MatchingStateBetweenBusinessDocumentsAndVatEInvoice"));
				temp.set("amortizationmethod",
						json.get("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets"));
				temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
				temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherInvoiceHasBeenChecked")));
				temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
				temp.set("hasbeenfsos", getBooleanValue(json.get("WhetherInvoiceHasBeenFactoredSoldOrSecuritized")));
				temp.set("hasbeenpaid", getBooleanValue(json.get("WhetherInvoiceHasBeenPaid")));
				temp.set("electronicnumber", json.get("NumberOfBankElectronicReceipt"));
				temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
				temp.set("beginperiod", json.get("BeginningOfExpenditurePeriodUnderAccrualBasis"));
				temp.set("endperiod", json.get("EndOfExpenditurePeriodUnderAccrualBasis"));
				temp.set("hasbeencompleted",
						getBooleanValue(json.get("WhetherPreTaxDeductionOfIncomeTaxHasBeenCompleted")));
				temp.set("beginyear", json.get("BeginningOfPreTaxDeductionYearOfIncomeTax"));
				temp.set("endyear", json.get("EndOfPreTaxDeductionYearOfIncomeTax"));
				// Besides the ordinary invoice fields, special invoices also carry usage
				// confirmation and transferred-out input VAT.
				temp.set("hasbeenconfirmed", getBooleanValue(json.get("WhetherInvoiceUsageHasBeenConfirmed")));
				temp.set("usageconfirmation", json.get("UsageConfirmation"));
				temp.set("usageconfirmationperiod", json.get("PeriodOfUsageConfirmation"));
				temp.set("istransferredout", getBooleanValue(json.get("WhetherInputVatHasBeenTransferredOut")));
				temp.set("transferredoutamount", json.get("AmountOfTransferredOutInputVat"));
				setEntry(temp, voucherJson.get(vId), vId);
				break;
			case "aef_invtlfreceiver":
				temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
				temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
				temp.set("uniquecode", json.get("UniqueCodeOfInvoice"));
				temp.set("nameofseller", json.get("NameOfSeller"));
				temp.set("taxsocialcreditcode",
						json.get("TaxpayerIdentificationNumberUnifiedSocialCreditCodeOfSeller"));
				temp.set("totalamountexcludingtax", json.get("TotalAmountExcludingTax"));
				temp.set("totaltaxamount", json.get("TotalTaxAmount"));
				temp.set("taxincludedamountinfigure", json.get("TaxIncludedAmountInFigures"));
				temp.set("dateofissue", DateUtil.stringToDate(json.getString("DateOfIssue"), "yyyy-MM-dd"));
				temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
				temp.set("hasbeenpaid", getBooleanValue(json.get("WhetherInvoiceHasBeenPaid")));
				temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
				temp.set("hasbeenfsos", getBooleanValue(json.get("WhetherInvoiceHasBeenFactoredSoldOrSecuritized")));
				temp.set("electronicnumber", json.get("NumberOfBankElectronicReceipt"));
				temp.set("beginperiod", json.get("BeginningOfExpenditurePeriodUnderAccrualBasis"));
				temp.set("endperiod", json.get("EndOfExpenditurePeriodUnderAccrualBasis"));
				temp.set("hasbeencompleted",
						getBooleanValue(json.get("WhetherPreTaxDeductionOfIncomeTaxHasBeenCompleted")));
				temp.set("beginyear", json.get("BeginningOfPreTaxDeductionYearOfIncomeTax"));
				temp.set("endyear", json.get("EndOfPreTaxDeductionYearOfIncomeTax"));
				temp.set("hasbeenconfirmed", getBooleanValue(json.get("WhetherInvoiceUsageHasBeenConfirmed")));
				temp.set("usageconfirmation", json.get("UsageConfirmation"));
				temp.set("usageconfirmationperiod", json.get("PeriodOfUsageConfirmation"));
				temp.set("istransferredout", getBooleanValue(json.get("WhetherInputVatHasBeenTransferredOut")));
				temp.set("transferredoutamount", json.get("AmountOfTransferredOutInputVat"));
				setEntry(temp, voucherJson.get(vId), vId);
				break;
			// This payload uses its own key names (EINVOICE_ID, BILL_DATE, PAID_AMT) for id, date
			// and amount instead of the invoice keys of the cases above.
			case "aef_ntrevgpmreceiver":
				temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
				temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
				temp.set("einvoiceid", json.get("EINVOICE_ID"));
				temp.set("billdate", DateUtil.stringToDate(json.getString("BILL_DATE"), "yyyy-MM-dd"));
				temp.set("paidamt", json.get("PAID_AMT"));
				temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
				temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherInvoiceHasBeenChecked")));
				temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
				setEntry(temp, voucherJson.get(vId), vId);
				break;
			case "aef_raireceiver":
				temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
				temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
				temp.set("travelnumber", json.get("ElectronicInvoiceRailwayETicketNumber"));
				temp.set("dateofissue", DateUtil.stringToDate(json.getString("DateOfIssue"), "yyyy-MM-dd"));
				temp.set("totalamountexcludingtax", json.get("TotalAmountExcludingTax"));
				temp.set("taxrate", json.get("TaxRate"));
				temp.set("taxamount", json.get("TaxAmount"));
				temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
				temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
				temp.set("hasbeendeducted", getBooleanValue(json.get("WhetherInvoiceHasBeenDeducted")));
				temp.set("deductiontaxperiod", json.get("TaxPeriodOfInvoiceDeduction"));
				setEntry(temp, voucherJson.get(vId), vId);
				break;
			case "aef_atrreceiver":
				temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
				temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
				// The air transport receipt number goes into the same travelnumber field that
				// railway tickets fill from their e-ticket number.
				temp.set("travelnumber", json.get("ElectronicInvoiceAirTransportReceiptNumber"));
				temp.set("fare", json.get("Fare"));
				temp.set("issueparty", json.get("IssueParty"));
				temp.set("issuedate", DateUtil.stringToDate(json.getString("IssueDate"), "yyyy-MM-dd"));
				temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
				temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherInvoiceHasBeenChecked")));
				temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
				temp.set("hasbeendeducted", getBooleanValue(json.get("WhetherInvoiceHasBeenDeducted")));
				temp.set("deductiontaxperiod", json.get("TaxPeriodOfInvoiceDeduction"));
				setEntry(temp, voucherJson.get(vId), vId);
				break;
			case "aef_bkerreceiver":
				// This entity and aef_bkrs get their primary key from
				// DBServiceHelper.genGlobalLongId here, so the id is known before the object is
				// saved.
				temp.set("id", DBServiceHelper.genGlobalLongId());
				temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
				temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
				temp.set("identifyingcode", json.get("IdentifyingCode"));
				temp.set("currency", json.get("Currency"));
				temp.set("transactionamountinfigure", json.get("TransactionAmountInFigures"));
				temp.set("contractnumber", json.get("ContractNumber"));
				temp.set("typeofinvoice", json.get("TypeOfInvoice"));
				temp.set("dateofissue", DateUtil.stringToDate(json.getString("DateOfIssue"), "yyyy-MM-dd"));
				temp.set("uniquecode", json.get("UniqueCodeOfInvoice"));
				temp.set("payandrevamount", json.get("AmountPayableAndReceivable"));
				temp.set("hasbeenclaimed", getBooleanValue(json.get("WhetherInvoiceHasBeenClaimed")));
				// Receipts read the booking flag from WhetherReceiptHasBeenBooked, not from the
				// invoice key used by the other cases.
				temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherReceiptHasBeenBooked")));
				temp.set("hasbeenreconciled", getBooleanValue(json.get("WhetherReceiptHasBeenReconciled")));
				temp.set("hasbeentransfer", getBooleanValue(json.get("WhetherReceiptHasBeenTransferredToBank")));
				setEntry(temp, voucherJson.get(vId), vId);
				break;
			case "aef_bkrs":
				temp.set("id", DBServiceHelper.genGlobalLongId());
				// Overwrites the billid set from the json "billid" key before the switch with the
				// payload's seqNo.
				temp.set("billid", json.get("seqNo"));
				temp.set("identificationorg", json.get("IdentificationCodeOfIssuer"));
				temp.set("bankbranchnumber", json.get("NumberOfBankBranch"));
				temp.set("currency", json.get("Currency"));
				temp.set("settlementaccount", json.get("CustomerSettlementBankAccount"));
				temp.set("accountname", json.get("NameOfCustomerAccount"));
				temp.set("bankcustomernumber", json.get("CodeOfBankCustomer"));
				temp.set("reconyear", json.get("YearOfBankReconciliationStatement"));
				temp.set("reconmonth", json.get("MonthOfBankReconciliationStatement"));
				temp.set("printtimes", json.get("PrintTimes"));
				temp.set("printdate", DateUtil.stringToDate(json.getString("PrintDate"), "yyyy-MM-dd"));
				temp.set("accountbal", json.get("AccountBalanceAtTheEndOfReconciliationCycleAmount"));
				temp.set("reservebal", json.get("ReserveBalanceAtTheEndOfReconciliationCycle"));
				temp.set("frozenbal", json.get("FrozenBalanceAtTheEndOfReconciliationCycle"));
				temp.set("overdraftbal", json.get("OverdraftBalanceAtEndOfReconciliationCycle"));
				temp.set("availablebal", json.get("AvailableBalanceAtTheEndOfReconciliationCycleAmount"));
				// Adds one entry row per element of InformationOfReconcileDetailsTuple. The cast
				// assumes that key holds a list of JSONObject, and a missing tuple throws
				// NullPointerException when the loop starts.
				DynamicObjectCollection dyns = (DynamicObjectCollection) temp.get("entryentity");
				List<JSONObject> entrys = (List<JSONObject>) json.get("InformationOfReconcileDetailsTuple");
				for (JSONObject jsonObject : entrys) {
					DynamicObject entry = dyns.addNew();
					entry.set("bookdate",
							DateUtil.stringToDate(jsonObject.getString("DateOfBookkeeping"), "yyyy-MM-dd"));
					entry.set("businessproductstype", jsonObject.get("TypesOfBusinessProducts"));
					entry.set("businessserialnumber", jsonObject.get("BusinessSerialNumber"));
					entry.set("sourcevouchertype", jsonObject.get("TypeOfSourceDocument"));
					entry.set("sourcevouchernumber", jsonObject.get("NumberOfSourceDocument"));
					entry.set("electronicreceiptinfo", jsonObject.get("NotesOfBankElectronicReceipt"));
					entry.set("creditordebit", jsonObject.get("IdentificationOfCreditOrDebit"));
					entry.set("transactionamount", jsonObject.get("TransactionAmount"));
					entry.set("balancedirect", jsonObject.get("DebitOrCreditOfBalance"));
					entry.set("accountbalance", jsonObject.get("AccountBalance"));
					entry.set("transactioncode", jsonObject.get("TransactionCode"));
					entry.set("counterpartyaccount", jsonObject.get("AccountOfCounterparty"));
					entry.set("counterpartyname", jsonObject.get("NameOfCounterparty"));
					entry.set("depositorybank", jsonObject.get("DepositoryBankOfCounterparty"));
					entry.set("bookkeeper", jsonObject.get("Bookkeeper"));
					entry.set("accountjournal", jsonObject.get("JournalAccountOfBookkeeping"));
					entry.set("otherinfo", jsonObject.get("OtherAccountingInformation"));
					entry.set("electronicreceiptnumber", jsonObject.get("NumberOfBankElectronicReceipt"));
				}
				break;
			case "aef_efi":
				temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
				temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
				temp.set("einvoiceid", json.get("EInvoiceID"));
				// The issue date here is read from IssueDate and stored as dateofissue, and the
				// amount goes to totalamount instead of the tax-split fields.
				temp.set("dateofissue", DateUtil.stringToDate(json.getString("IssueDate"), "yyyy-MM-dd"));
				temp.set("totalamount", json.get("TotalAmount"));
				temp.set("isredinvoice", getBooleanValue(json.get("WhetherInvoiceIsRedInvoice")));
				temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherInvoiceHasBeenChecked")));
				temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherInvoiceHasBeenBooked")));
				setEntry(temp, voucherJson.get(vId), vId);
				break;
			// Electronic invoices use a different key set: SellerName, SellerIdNum,
			// TotalAmWithoutTax, TotalTax-includedAmount, and RequestTime as the issue date.
			case "aef_einvordreceiver":
				temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
				temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
				temp.set("invoicenumber", json.get("InvoiceNumber"));
				temp.set("nameofseller", json.get("SellerName"));
				temp.set("taxsocialcreditcode", json.get("SellerIdNum"));
				temp.set("totalamountexcludingtax", json.get("TotalAmWithoutTax"));
				temp.set("totaltaxamount", json.get("TotalTaxAmount"));
				temp.set("taxincludedamountinfigure", json.get("TotalTax-includedAmount"));
				temp.set("dateofissue", DateUtil.stringToDate(json.getString("RequestTime"), "yyyy-MM-dd"));
				temp.set("contractnumber", json.get("ContractNumber"));
				temp.set("matchingstate", json.get("MatchingStateBetweenBusinessDocumentsAndVatEInvoice"));
				temp.set("amortizationmethod",
						json.get("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets"));
				// The e-invoice cases read their flags from the WhetherEinvoice... keys rather
				// than WhetherInvoice....
				temp.set("isredinvoice", getBooleanValue(json.get("WhetherEinvoiceIsRedEinvoice")));
				temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherEinvoiceHasBeenChecked")));
				temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherEinvoiceHasBeenBooked")));
				temp.set("hasbeenfsos", getBooleanValue(json.get("WhetherEinvoiceHasBeenFactoredSoldOrSecuritized")));
				temp.set("hasbeenpaid", getBooleanValue(json.get("WhetherEinvoiceHasBeenPaid")));
				temp.set("hasbeencompleted",
						getBooleanValue(json.get("WhetherPreTaxDeductionOfIncomeTaxHasBeenCompleted")));
				temp.set("electronicnumber", json.get("NumberOfBankElectronicReceipt"));
				temp.set("beginperiod", json.get("BeginningOfExpenditurePeriodUnderAccrualBasis"));
				temp.set("endperiod", json.get("EndOfExpenditurePeriodUnderAccrualBasis"));
				temp.set("beginyear", json.get("BeginningOfPreTaxDeductionYearOfIncomeTax"));
				temp.set("endyear", json.get("EndOfPreTaxDeductionYearOfIncomeTax"));
				setEntry(temp, voucherJson.get(vId), vId);
				break;
			case "aef_einvspclreceiver":
				temp.set("socialcreditcode", json.get("UnifiedSocialCreditCodeOfAccountingEntity"));
				temp.set("accountingentityname", json.get("NameOfAccountingEntity"));
				temp.set("invoicenumber", json.get("InvoiceNumber"));
				temp.set("nameofseller", json.get("SellerName"));
				temp.set("taxsocialcreditcode", json.get("SellerIdNum"));
				temp.set("totalamountexcludingtax", json.get("TotalAmWithoutTax"));
				temp.set("totaltaxamount", json.get("TotalTaxAmount"));
				temp.set("taxincludedamountinfigure", json.get("TotalTax-includedAmount"));
				temp.set("dateofissue", DateUtil.stringToDate(json.getString("RequestTime"), "yyyy-MM-dd"));
				temp.set("contractnumber", json.get("ContractNumber"));
				temp.set("matchingstate", json.get("MatchingStateBetweenBusinessDocumentsAndVatEInvoice"));
				temp.set("amortizationmethod",
						json.get("DepreciationMethodsOfFixedAssetsAndAmortizationMethodsOfIntangibleAssets"));
				temp.set("isredinvoice", getBooleanValue(json.get("WhetherEinvoiceIsRedEinvoice")));
				temp.set("hasbeenchecked", getBooleanValue(json.get("WhetherEinvoiceHasBeenChecked")));
				temp.set("hasbeenbooked", getBooleanValue(json.get("WhetherEinvoiceHasBeenBooked")));
				temp.set("hasbeenfsos", getBooleanValue(json.get("WhetherEinvoiceHasBeenFactoredSoldOrSecuritized")));
				temp.set("hasbeenpaid", getBooleanValue(json.get("WhetherEinvoiceHasBeenPaid")));
				temp.set("electronicnumber", json.get("NumberOfBankElectronicReceipt"));
				temp.set("beginperiod", json.get("BeginningOfExpenditurePeriodUnderAccrualBasis"));
				temp.set("endperiod", json.get("EndOfExpenditurePeriodUnderAccrualBasis"));
				temp.set("hasbeencompleted",
						getBooleanValue(json.get("WhetherPreTaxDeductionOfIncomeTaxHasBeenCompleted")));
				temp.set("beginyear", json.get("BeginningOfPreTaxDeductionYearOfIncomeTax"));
				temp.set("endyear", json.get("EndOfPreTaxDeductionYearOfIncomeTax"));
				temp.set("hasbeenconfirmed", getBooleanValue(json.get("WhetherEinvoiceUsageHasBeenConfirmed")));
				temp.set("usageconfirmation", json.get("UsageConfirmation"));
				temp.set("usageconfirmationperiod", json.get("PeriodOfUsageConfirmation"));
				temp.set("istransferredout", getBooleanValue(json.get("WhetherInputVatHasBeenTransferredOut")));
				temp.set("transferredoutamount", json.get("AmountOfTransferredOutInputVat"));
				setEntry(temp, voucherJson.get(vId), vId);
				break;
			// A type without a case keeps only the common fields set before the switch and gets no
			// entry rows.
			default:
				break;
		}
		return temp;
	}

	/**
	 * Adds one entryentity row linking the pool object to its voucher. Number, posting date,
	 * period and summary come from the voucher json, and the voucher id is stored as given. A null
	 * voucher json throws NullPointerException.
	 */
	private static void setEntry(DynamicObject temp, JSONObject json, Long vId) {
		DynamicObjectCollection dyns = (DynamicObjectCollection) temp.get("entryentity");
		DynamicObject entry = dyns.addNew();
		entry.set("vouchernumber", json.get("NumberOfAccountingDocuments"));
		entry.set("bookdate", DateUtil.stringToDate(json.getString("PostingDate"), "yyyy-MM-dd"));
		entry.set("period", json.get("AccountingPeriod"));
		entry.set("vdescription", json.get("SummaryOfAccountingDocuments"));
		entry.set("voucherid", vId);
	}

	/**
	 * Turns a JSON flag into 0 or 1. Values that StringUtils.isBlank treats as blank give 0, a
	 * Boolean gives 1 only when true, and anything else gives 1 only when its text is exactly
	 * "true". So "TRUE", "1" and "yes" all give 0.
	 */
	private static int getBooleanValue(Object value) {
		if (StringUtils.isBlank(value)) {
			return 0;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		}
		return "true".equals(value.toString()) ? 1 : 0;
	}

	/**
	 * 获取已归档单据id集合
	 *
	 * @param billType
	 * @param ids
	 */
	public static Set<Long> getFilingIds(String billType, Set<Long> ids) {
		// Returns the subset of ids whose gl_filingdata rows for this bill type have filingstatus
		// "1". Ids without such a row are absent, and repeated rows collapse in the set.
		List<QFilter> qfilters = new ArrayList<>(3);
		qfilters.add(new QFilter("billtype", "=", billType));
		qfilters.add(new QFilter("billid", "in", ids));
		qfilters.add(new QFilter("filingstatus", "=", "1"));
		String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getFilingIds";
		Set<Long> idSet = new HashSet<>();
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "gl_filingdata", "billid", qfilters.toArray(new QFilter[0]), null)) {
			for (Row row : dataSet) {
				Long id = row.getLong("billid");
				idSet.add(id);
			}
		}
		return idSet;
	}

	/**
	 * 通过科目余额控制，获取科目的id集合
	 *
	 * @param orgId
	 * @param bookTypeId
	 * @param periodId
	 * @param noZeroBalance
	 * @param noZeroActivity
	 * @param accountLevel
	 * @return
	 */
	public static Set<Long> getAccountIdsByBalance(long orgId, long bookTypeId, long periodId, boolean noZeroBalance,
												   boolean noZeroActivity, Integer accountLevel) {
		// The skipBalanceQuery switch bypasses the gl balance service and ignores noZeroBalance
		// and noZeroActivity. It returns all first-level accounts when accountLevel is 1, and all
		// leaf accounts otherwise, including when accountLevel is null.
		boolean skipBalanceQuery = SysParamConfig.getBoolean("skipBalanceQuery", false);
		if (skipBalanceQuery) {
			logger.info("后台开关skipBalanceQuery=true，跳过余额查询微服务，走全量科目查询。orgId={}, bookTypeId={}, periodId={}",
					orgId, bookTypeId, periodId);
			// The keys must match those read by getAllDetailAccountId and
			// getAllFirstLevelAccountId. The long arguments are boxed to Long, so the (long) casts
			// there succeed.
			Map<String, Object> map = new HashMap<>();
			map.put("org", orgId);
			map.put("startperiod", periodId);
			map.put("bookType", bookTypeId);
			if (accountLevel != null && accountLevel == 1) {
				return getAllFirstLevelAccountId(map);
			}
			return getAllDetailAccountId(map);
		}

		long startTime = System.currentTimeMillis();

		// 通过ID从缓存获取组织编码、账簿类型编码、期间编码
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "number");
		DynamicObject bookTypeObj = BusinessDataServiceHelper.loadSingleFromCache(bookTypeId, "bd_accountbookstype", "number");
		DynamicObject periodObj = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bd_period", "number");

		if (orgObj == null || bookTypeObj == null || periodObj == null) {
			throw new RuntimeException(String.format(
					ResManager.loadKDString("基础资料查询返回null, orgObj=%1$s, bookTypeObj=%2$s, periodObj=%3$s",
							"SingleArchiveUtil_3", "fi-aef-common", new Object[0]),
					orgObj, bookTypeObj, periodObj));
		}

		String orgNumber = orgObj.getString("number");
		String bookTypeNumber = bookTypeObj.getString("number");
		String periodNumber = periodObj.getString("number");

		// 构造参数JSON
		JSONObject param = new JSONObject();
		param.put("orgNumber", orgNumber);
		param.put("bookTypeNumber", bookTypeNumber);
		param.put("periodNumber", periodNumber);
		param.put("noZeroBalance", noZeroBalance);
		param.put("noZeroActivity", noZeroActivity);
		// A null accountLevel is sent as -1, and any given level is sent unchanged.
		if (accountLevel == null) {
			param.put("accountLevel", -1);
		} else {
			param.put("accountLevel", accountLevel);
		}

		// 调用总账dispatch微服务
		String result = (String) DispatchServiceHelper.invokeBizService("fi", "gl",
				"AccountIdsByBalanceService", "getAccountIdsByBalance", new Object[]{param.toJSONString()});

		// A null or empty reply yields an empty, mutable set; there is no fallback to the full
		// account list.
		if (result == null || StringUtils.isEmpty(result)) {
			long costTime = System.currentTimeMillis() - startTime;
			logger.info("余额查询微服务返回结果为空，无有余额科目。耗时={}ms, balanceFilterEnabled=true", costTime);
			return new HashSet<>();
		}

		LogUtil.printLog(logger, "receive account result from gl" + result);
		// The reply is parsed as a JSON array of account ids, so "[11,12]" gives {11, 12}. The set
		// is sized to the array length.
		JSONArray jsonArray = JSONArray.parseArray(result);
		Set<Long> accountIds = new HashSet<>(jsonArray.size());
		for (int i = 0; i < jsonArray.size(); i++) {
			accountIds.add(jsonArray.getLong(i));
		}
		// The elapsed time covers the cache lookups, the remote call and the parsing, and is only
		// logged.
		long costTime = System.currentTimeMillis() - startTime;
		logger.info("余额查询微服务调用成功。orgNumber={}, bookTypeNumber={}, periodNumber={}, accountLevel={}, 返回科目数量={}, 耗时={}ms, balanceFilterEnabled=true",
				orgNumber, bookTypeNumber, periodNumber, accountLevel, accountIds.size(), costTime);
		return accountIds;
	}

	/**
	 * 查询组织下的所有的会计核算体系的 末级科目
	 *
	 * @param map
	 * @return
	 */
	public static Set<Long> getAllDetailAccountId(Map<String, Object> map) {
		// The (long) casts unbox Long values, so a missing key throws NullPointerException and an
		// Integer value throws ClassCastException.
		long startperiod = (long) map.get("startperiod");
		long org = (long) map.get("org");
		long booktype = (long) map.get("bookType");
		// Finds the account table in force for this org and book type in the start period. The
		// period's end date is then passed to AccountUtils as the date for selecting leaf
		// accounts.
		Long acctTableId = AccountRefUtils.getCurPeriodAccountTableId(org, booktype, startperiod);
		// The period is loaded by id through the cache, so an unknown period id leaves
		// curPeriodDyn null, and getDate then fails.
		DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", startperiod).toArray());
		Date date = curPeriodDyn.getDate("enddate");
		List<Long> accountIds = AccountUtils.getLeafAccountIds(org, acctTableId, date);
		return new HashSet<>(accountIds);
	}

	/**
	 * 查询组织下的所有的会计核算体系的 一级科目
	 *
	 * @param map
	 * @return
	 */
	public static Set<Long> getAllFirstLevelAccountId(Map<String, Object> map) {
		long startperiod = (long) map.get("startperiod");
		long org = (long) map.get("org");
		long booktype = (long) map.get("bookType");
		// Same lookup as getAllDetailAccountId, but asks AccountUtils for accounts with level 1.
		// Here the table id is unboxed into a long, so a null table id throws
		// NullPointerException.
		long acctTableId = AccountRefUtils.getCurPeriodAccountTableId(org, booktype, startperiod);
		DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", startperiod).toArray());
		Date date = curPeriodDyn.getDate("enddate");
		List<Long> accountIds = AccountUtils.getAccountIds(org, acctTableId, date, new QFilter("level", "=", 1));
		return new HashSet<>(accountIds);
	}
}
