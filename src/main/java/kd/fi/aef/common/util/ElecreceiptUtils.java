/*
 * Gathers the data that image archiving needs for business bills and vouchers: electronic receipts
 * and their URLs, invoices, tax return files, XBRL data and extra bill data. It fetches this by
 * calling other applications' services through DispatchServiceHelper, by reading the
 * bei_elecreceipt and aef_archivewriteconfig entities, and by asking registered extension plugins
 * through PluginProxy. It also reports archive status back to the source applications. Every
 * method is static and stands alone; the only shared state is the logger, so callers may use the
 * methods in any order. Most results are maps keyed by bill or voucher ID, and the results of
 * several plugins are merged into one map.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.common.ArchiveContext;
import kd.sdk.fi.aef.extpoint.IAttachFilterExtService;
import kd.sdk.fi.aef.extpoint.IBillDirtSourceBillExtService;
import kd.sdk.fi.aef.extpoint.IBillMoreDataExtService;
import kd.sdk.fi.aef.extpoint.IBusinessTypeExtService;
import kd.sdk.fi.aef.extpoint.IThirdInvoiceExtService;
import kd.sdk.fi.aef.extpoint.IThirdVoucherExtService;
import kd.sdk.fi.aef.extpoint.IThirdVoucherReceiptExtService;
import kd.sdk.fi.aef.extpoint.IVoucherRefBillExtService;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds no instance state, so every call depends only on its arguments and on what the remote
 * services and plugins return.
 */
public class ElecreceiptUtils {

	/**
	 * Shared by all methods; LogUtil.printLog uses it to record the arguments and result of each
	 * remote or plugin call.
	 */
	private static final Log logger = LogFactory.getLog(ElecreceiptUtils.class);

	/**
	 * 根据凭证收款ID，查出回单的url
	 * 
	 * @param refBilltypeAndIds <单据类型，对应凭证收款ID集合>
	 * @return <单据类型，Map<凭证收款ID，凭证回单url>>
	 */
	public static Map<String, Map<Long, List<String>>> findReceiptUrlByIds(String viewPageId, Map<String, Set<Long>> refBilltypeAndIds) {
		// <单据类型，Map<凭证收款ID，凭证回单url>>
		Map<String, Map<Long, List<String>>> returnMap = new HashMap<String, Map<Long, List<String>>>(16);
		// Makes one remote call per bill type, so a map with three bill types makes three calls to
		// the bei viewreceipt service.
		refBilltypeAndIds.forEach((billtype, billIds) -> {
			Map<Long, List<String>> urlMap = invokeUrls(billtype, billIds, viewPageId);
			// Keys of refBilltypeAndIds are unique, so each bill type gets one inner map, filled
			// by copying the whole remote result into it.
			Map<Long, List<String>> tempMap = returnMap.computeIfAbsent(billtype, value -> new HashMap<Long, List<String>>(16));
			tempMap.putAll(urlMap);
		});
		return returnMap;
	}
	
	/**
	 * 根据url获取附件名全名
	 */
	public static String getFileName(String url) {
		// Returns only the text after the last slash or backslash, so "a/b/receipt.pdf" gives
		// "receipt.pdf"; a URL ending in a separator gives an empty string.
		return FilenameUtils.getName(url);
	}
	
	/**
	 * 根据业务单据ID，查出电子回单ID
	 * 
	 * @param refBilltypeAndIds <单据类型，对应业务单据ID集合>
	 * @return <单据类型，Map<业务单据ID，电子回单ID集合>>
	 */
	public static Map<String, Map<Long, Set<Long>>> findReceiptByIds(Map<String, Set<Long>> refBilltypeAndIds) {
		// <单据类型，Map<业务单据ID，电子回单ID>>
		Map<String, Map<Long, Set<Long>>> returnMap = new HashMap<String, Map<Long, Set<Long>>>(16);
		// Same per-bill-type loop as findReceiptUrlByIds, but it asks for receipt IDs instead of
		// URLs.
		refBilltypeAndIds.forEach((billtype, billIds) -> {
			Map<Long, Set<Long>> idMap = invokeIds(billtype, billIds);
			Map<Long, Set<Long>> tempMap = returnMap.computeIfAbsent(billtype, value -> new HashMap<Long, Set<Long>>(2));
			tempMap.putAll(idMap);
		});
		return returnMap;
	}

	@SuppressWarnings("unchecked")
	private static Map<Long, Set<Long>> invokeIds(String billtype, Set<Long> billIds) {
		// <业务单据ID，电子回单ID>
		Map<Long, Set<Long>> returnMap = new HashMap<Long, Set<Long>>(16);
		// The result is whatever map the tmc/bei viewreceipt service returns; the cast is
		// unchecked, so wrong element types only surface when callers read the entries.
		returnMap = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "findReceiptIdByids", new Object[] {billtype, billIds });
		return returnMap;
	}

	@SuppressWarnings("unchecked")
	private static Map<Long, List<String>> invokeUrls(String billtype, Set<Long> billIds, String viewPageId) {
		// <业务单据ID，凭证回单url>
		Map<Long, List<String>> returnMap = new HashMap<Long, List<String>>(16);
		// The page ID goes first here, before the bill type and IDs; findReceiptIdByids takes no
		// page ID.
		returnMap = (Map<Long, List<String>>) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "findReceiptUrlByIds", new Object[] {viewPageId, billtype, billIds });
		return returnMap;
	}
	
	/**
	 * 获取电子回单信息
	 */
	public static Map<Long,DynamicObject> findReceiptDataSet(Set<Long> keySet){
		Map<Long,DynamicObject> returnMap = new HashMap<>(16);
		// Limits the query to the receipts whose IDs are passed in; the map this returns is keyed
		// by the billid column, not by these IDs.
		QFilter idFilter = new QFilter("id","in",keySet);

		// Reads the archive field mapping set up for bei_elecreceipt; each row gives a source
		// field number, type, display property and target XML field.
		DynamicObjectCollection filedDynObjColl = ArchiveUtil.getXmlfileds("bei_elecreceipt");
		String fields = "";
		// When a mapping is configured, the select list is built from it; otherwise a fixed
		// default list is used.
		if(filedDynObjColl.size() > 0) {
			List<String> mapFieldList = new ArrayList<>(10);
			List<String> xmlfiledList = new ArrayList<>(10);

			for (DynamicObject fieldDynObj : filedDynObjColl) {
				String fieldnumber = fieldDynObj.getString("fieldnumber");
				String fieldtype = fieldDynObj.getString("fieldtype");
				String xmlfiled = fieldDynObj.getString("xmlfiled");
				String displayprop = fieldDynObj.getString("displayprop");
				// ArchiveUtil.getField turns one mapping row into a single select-list entry,
				// which is added in the same order as the rows.
				String field = ArchiveUtil.getField(fieldnumber, fieldtype, displayprop, xmlfiled);
				mapFieldList.add(field);
				xmlfiledList.add(xmlfiled);
			}
			// validcode and receiptno are always queried: each is added unless some configured XML
			// field already has that name, ignoring case.
			if(!xmlfiledList.stream().anyMatch(xmlfiled ->"validcode".equalsIgnoreCase(xmlfiled))) {
				mapFieldList.add("validcode");
			}
			if(!xmlfiledList.stream().anyMatch(xmlfiled ->"receiptno".equalsIgnoreCase(xmlfiled))) {
				mapFieldList.add("receiptno");
			}
			// Joins the entries with commas, so ["id","amount","validcode"] becomes
			// "id,amount,validcode".
			fields = mapFieldList.stream().collect(Collectors.joining(","));
		}else {
			// 未配置归档字段时使用默认字段
			fields ="id, id billid, recname payeename, recno payeeaccount, recbankname payeebank, accno paymentaccount,"
					+ "accname paymentname, bankname paymentbank,bizdate tradedate, amount, remarks desc, description postscript,"
					+ "detailid tradeid, currency.name currency, validcode, receiptno, receiptno tradenumber";
		}
		
		// Passing null as the order-by leaves row order to the query service.
		DynamicObjectCollection dys = QueryServiceHelper.query("bei_elecreceipt",fields,new QFilter[] {idFilter},null);
		for(DynamicObject  receipt : dys) {
			// Each receipt is keyed by its billid column; if two rows share a billid, the later
			// row replaces the earlier one.
			returnMap.put(receipt.getLong("billid"), receipt);
		}
		return returnMap;
	}

	/**
	 * 影像归档---- 获取增值税票信息
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, List<JSONObject>> findInvoiceJson(String billType, Set<Long> billIds, Map<String, DynamicObject> invoicePlgins) {
		// 业务单据ID，电子发票
		Map<Long, List<JSONObject>> invoiceMap = new HashMap<Long, List<JSONObject>>(16);
		// invoicePlgins must hold an entry for billType; its appid and servicename fields choose
		// which fi service returns the invoices.
		DynamicObject invoicePlugin = invoicePlgins.get(billType);
		// 业务单据ID，电子发票
		invoiceMap = (Map<Long, List<JSONObject>>) DispatchServiceHelper.invokeBizService(
				"fi", invoicePlugin.getString("appid"), 
				invoicePlugin.getString("servicename"), //找一个提供数据的插件
				"getBizBillTicketList",
				new Object[] {billType, billIds });
		// Logs the bill type, IDs and the remote result together, so an empty or unexpected
		// invoice map can be traced to its call.
		LogUtil.printLog(logger,ResManager.loadKDString("findInvoiceJson 参数 {}, {}, 返回值:{}", "ElecreceiptUtils_0", "fi-aef-common"), billType, billIds, invoiceMap);
		return invoiceMap;
	}

	/**
	 * 影像归档---- 通过扩展插件获取增值税票信息
	 */
	public static HashMap<Long, JSONArray> findExtInvoiceJson(List<Long> voucherIds) {
		// The proxy is bound to the getInvoice extension point; callReplace runs the registered
		// plugins and returns one map per plugin.
		PluginProxy<IThirdInvoiceExtService> pluginProxy = PluginProxy.create(IThirdInvoiceExtService.class,
				"kd.sdk.fi.aef.extpoint.IThirdInvoiceExtService.getInvoice");
		List<HashMap<Long, JSONArray>> extInvoiceMapList = pluginProxy.callReplace(service -> service.getInvoice(voucherIds));
		HashMap<Long, JSONArray> result = new HashMap<>(16);
		// A null plugin result list gives an empty map. When two plugins return the same voucher
		// ID, the later plugin's invoices replace the earlier ones.
		if (extInvoiceMapList != null) {
			for (HashMap<Long, JSONArray> extInvoiceMap : extInvoiceMapList) {
				result.putAll(extInvoiceMap);
			}
		}
		// "gl_voucher" fills the first log placeholder, so the log shows the voucher entity name
		// beside the IDs.
		LogUtil.printLog(logger,ResManager.loadKDString("findExtInvoiceJson 参数 {}, {}, 返回值:{}", "ElecreceiptUtils_1", "fi-aef-common"), "gl_voucher", voucherIds, result);
		return result;
	}
	
	/**
	 * 影像归档---- 通过扩展插件获取凭证信息
	 */
	public static Map<Long, JSONObject> findExtVoucherJson(List<Long> voucherIds) {
		PluginProxy<IThirdVoucherExtService> pluginProxy = PluginProxy.create(IThirdVoucherExtService.class,
				"kd.sdk.fi.aef.extpoint.IThirdVoucherExtService.getVoucher");
		// Each plugin returns one voucher JSON per voucher ID; the maps are merged with putAll, so
		// a later plugin wins for the same ID.
		List<Map<Long, JSONObject>> extVoucherMapList = pluginProxy.callReplace(service -> service.getVoucher(voucherIds));
		Map<Long, JSONObject> result = new HashMap<>(16);
		if (extVoucherMapList != null) {
			for (Map<Long, JSONObject> extVoucherMap : extVoucherMapList) {
				result.putAll(extVoucherMap);
			}
		}
		LogUtil.printLog(logger,ResManager.loadKDString("findExtVoucherJson 参数 {}, {}, 返回值:{}", "ElecreceiptUtils_7", "fi-aef-common"), "gl_voucher", voucherIds, result);
		return result;
	}

	/**
	 * 影像归档---- 通过扩展插件获取回单信息
	 */
	public static Map<Long, List<JSONObject>> findExtReceiptJson(List<Long> voucherIds) {
		PluginProxy<IThirdVoucherReceiptExtService> pluginProxy = PluginProxy.create(IThirdVoucherReceiptExtService.class,
				"kd.sdk.fi.aef.extpoint.IThirdVoucherReceiptExtService.getReceipt");
		List<Map<Long, List<JSONObject>>> extVoucherMapList = pluginProxy.callReplace(service -> service.getReceipt(voucherIds));
		Map<Long, List<JSONObject>> result = new HashMap<>(16);
		// A null or empty list from the plugins gives an empty map. A voucher's receipt list from
		// a later plugin replaces the whole list from an earlier one; the lists are not joined.
		if (extVoucherMapList != null && extVoucherMapList.size() > 0) {
			for (Map<Long, List<JSONObject>> voucherIdReceipts : extVoucherMapList) {
				result.putAll(voucherIdReceipts);
			}
		}
		LogUtil.printLog(logger,ResManager.loadKDString("findExtReceiptJson 参数 {}, {}, 处理后的返回值:{}", "ElecreceiptUtils_8", "fi-aef-common"), "gl_voucher", voucherIds, result);
		return result;
	}
	
	/**
	 * 影像归档---- 获取回单信息
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, List<JSONObject>> findReceiptJson(String billType, Set<Long> billIds, Map<String, DynamicObject> receiptPlgins, String pageId) {
		// 业务单据ID，电子回单
		Map<Long, List<JSONObject>> receiptMap = new HashMap<Long, List<JSONObject>>(16);
		// receiptPlgins must hold an entry for billType; its appid and servicename pick the tmc
		// service that is called.
		DynamicObject receiptPlugin = receiptPlgins.get(billType);
		// Electronic statements pass the bill type as it is. Every other bill type gets the page
		// ID appended, so type "X" with page "p1" is sent as "X_pageId=p1".
		if("bei_elecstatement".equals(billType)) {//电子对账单
			receiptMap = (Map<Long, List<JSONObject>>) DispatchServiceHelper.invokeBizService(
					"tmc", receiptPlugin.getString("appid"), 
					receiptPlugin.getString("servicename"), //找一个提供数据的插件
					"getBizBillTicketList",
					new Object[] {billType,  billIds });
			LogUtil.printLog(logger,ResManager.loadKDString("findReceiptJson 参数 {}, {}, 返回值:{}", "ElecreceiptUtils_2", "fi-aef-common"), billType, billIds, receiptMap);
		}else {
			// 业务单据ID，电子回单
			receiptMap = (Map<Long, List<JSONObject>>) DispatchServiceHelper.invokeBizService(
					"tmc", receiptPlugin.getString("appid"), 
					receiptPlugin.getString("servicename"),
					"getBizBillTicketList", 
					new Object[] {billType+"_pageId="+pageId,  billIds });
			// The log records the suffixed bill type, which is the exact value the service
			// received.
			LogUtil.printLog(logger,ResManager.loadKDString("findReceiptJson 参数 {}, {}, 返回值:{}", "ElecreceiptUtils_2", "fi-aef-common"), billType+"_pageId="+pageId, billIds, receiptMap);
		}
		
		return receiptMap;
	}
	
	/**
	 * 影像归档---- 获取回单信息
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, List<JSONObject>> findReceiptJson(String billType, Set<Long> billIds, String pageId) {
		// 业务单据ID，电子回单
		Map<Long, List<JSONObject>> receiptMap = new HashMap<Long, List<JSONObject>>(16);
		// 业务单据ID，电子回单
		receiptMap = (Map<Long, List<JSONObject>>) DispatchServiceHelper.invokeBizService(
				"tmc", "bei", 
				"ElecBillArchive",
				"getBizBillTicketList",
				new Object[] {billType+"_pageId="+pageId,  billIds });
		LogUtil.printLog(logger,ResManager.loadKDString("findReceiptJson 参数 {}, {}, 返回值:{}", "ElecreceiptUtils_2", "fi-aef-common"), billType+"_pageId="+pageId, billIds, receiptMap);
		
		return receiptMap;
	}

	/**
	 * 影像归档---- 获取税务申报表信息
	 * 
	 * @param orgId
	 * @param startDate
	 * @param endDate
	 * @param templateType
	 *            申报表模板
	 * @param nsrxxFilter
	 *            纳税人qfilter
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static List<Map<String, Object>> findTaxcDeclareTempFile(Long orgId, String startDate, String endDate, String templateType, String nsrxxFilter) {
		// The tax service answers with a JSON string rather than objects, so the result has to be
		// parsed here.
		String result = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", 
				"ArchiveService", "createDeclareTempFile", new Object[] { orgId, startDate, endDate, templateType, nsrxxFilter });
		List<Map<String, Object>> resultList;
		// A null or empty answer gives Collections.emptyList(), which is immutable, so callers
		// must not add to the returned list.
		if (StringUtils.isNotEmpty(result)) {
			// Each JSON array element becomes a plain Map, so callers read the file data by key
			// from untyped maps.
			resultList = (List) SerializationUtils.fromJsonStringToList(result, Map.class);
		} else {
			resultList = Collections.emptyList();
		}
		// Logs the raw JSON string rather than the parsed list.
		LogUtil.printLog(logger,ResManager.loadKDString("findTaxcDeclareTempFile 参数orgId:{},startDate:{},endDate:{},templateType:{},nsrxxFilter:{} 返回值:{}", "ElecreceiptUtils_3", "fi-aef-common"), orgId, startDate, endDate, templateType, nsrxxFilter, result);
		return resultList;
	}

	/**
	 * 影像归档---- 单据归档状态反写
	 * 
	 * @param billType
	 *            业务单据类型
	 * @param needArchiveIds
	 */
	@SuppressWarnings("unchecked")
	public static void callBillWriteBack(String archiveType, String billType, Set<Long> needArchiveIds) {
		// Reads the write-back configuration again on every call, so configuration changes take
		// effect without a restart.
		Map<String, String> plugins = getWriteBackPlugins();
		String plugin=plugins.get(billType);
		// Bill types with no configured write-back plugin are skipped silently.
		if(StringUtils.isNotEmpty(plugin)) {
			// The value has the form cloud-app-service built by getWriteBackPlugins, so the three
			// parts are the service's cloud, app and service name.
			String[] parts = plugin.split("-");
			try {
				// The writeBack service must return a JSON object that has a code field.
				String result = (String) DispatchServiceHelper.invokeBizService(parts[0], parts[1], parts[2], "writeBack", new Object[] { archiveType, billType, needArchiveIds });
				LogUtil.printLog(logger,ResManager.loadKDString("callBillWriteBack 参数archiveType:{},billType:{},needArchiveIds:{},返回值:{}", "ElecreceiptUtils_4", "fi-aef-common"), archiveType, billType, needArchiveIds, result);
				Map<String, Object> response = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
				// Only code "0000" counts as success; any other code is logged as an error and is
				// not thrown, so the archive run goes on.
				if (!response.get("code").equals("0000")) {
					logger.error(ResManager.loadKDString("callBillWriteBack 反写失败archiveType:{},billType:{},needArchiveIds:{},返回值:{}", "ElecreceiptUtils_5", "fi-aef-common"), archiveType, billType, needArchiveIds, result);
				}
			} catch (KDException e) {
				logger.error(ResManager.loadKDString("callBillWriteBack 反写异常archiveType:{},billType:{},needArchiveIds:{}, {}", "ElecreceiptUtils_6", "fi-aef-common"), archiveType, billType, needArchiveIds, e);
			}
		}
	}

	/**
	 * Maps a bill entity ID to a "cloud-app-plugin" string. For example, couldid "c", appid "a"
	 * and plugin "S" give "c-a-S".
	 */
	private static Map<String, String> getWriteBackPlugins() {
		Map<String, String> plugins = new HashMap<>(16);
		// Passing no filter reads every write-back configuration row.
		DynamicObjectCollection configs = QueryServiceHelper.query("aef_archivewriteconfig", "billentity.id,writebackplugin,couldid,appid", null);
		for(DynamicObject config:configs) {
			String plugin = config.getString("writebackplugin");
			String couldid = config.getString("couldid");
			String appid = config.getString("appid");
			// Rows without a plugin or without a bill entity are left out. When two rows name the
			// same bill entity, the later row wins.
			if(StringUtils.isNotEmpty(plugin)) {
				String billKey = config.getString("billentity.id");
				if(StringUtils.isNotEmpty(billKey)) {
					plugins.put(billKey, couldid+"-"+appid+"-"+plugin);
				}
			}
		}
		return plugins;
	}
	
	/**
	 * 影像归档---- 获取单据其他信息 findBillMoreData
	 */
	public static Map<Long, Map<String, Object>> findBillMoreData(Map<String, Set<Long>> billtypeAndIds) {
		PluginProxy<IBillMoreDataExtService> pluginProxy = PluginProxy.create(IBillMoreDataExtService.class,
				"kd.sdk.fi.aef.extpoint.IBillMoreDataExtService.getBillMoreData");
		// Each plugin gets the full bill-type-to-IDs map and returns extra fields per bill ID.
		List<Map<Long, Map<String, Object>>> billMoreDataMapList = pluginProxy.callReplace(service -> service.getBillMoreData(billtypeAndIds));
		Map<Long, Map<String, Object>> result = new HashMap<>(16);
		if (billMoreDataMapList != null && billMoreDataMapList.size() > 0) {
			// 遍历每个插件返回的Map的每个条目（键：Long类型，值：Map<String, Object>类型）
			for (Map<Long, Map<String, Object>> billMoreDataMap : billMoreDataMapList) {
				// Unlike the other merges, this one joins the inner maps: {1:{a:1}} from one
				// plugin and {1:{b:2}} from another give {1:{a:1,b:2}}. For the same field of the
				// same bill, the later plugin wins.
				for (Map.Entry<Long, Map<String, Object>> entry : billMoreDataMap.entrySet()) {
					// 检查result中是否已经存在这个键
					result.computeIfAbsent(entry.getKey(),
							// 如果不存在，创建一个新的HashMap实例
							//NOSONAR
							k -> new HashMap<>())
						// 将当前键对应的所有键值对合并到result中对应的Map实例中
						.putAll(entry.getValue());
				}
			}
		}
		LogUtil.printLog(logger,ResManager.loadKDString("findBillMoreData 参数 {}, 处理后的返回值:{}", "ElecreceiptUtils_9", "fi-aef-common"), billtypeAndIds, result);
		return result;
	}
	
	
	
	/**
	 * 影像归档---- 获取xbrl信息 findXbrlJson
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, List<JSONObject>> findXbrlJson(Long orgid,Long bookTypeId, Long periodId, Set<Long> voucherIds) {
		try {
			// The evp service takes voucher IDs as strings, and its result keys may be any type;
			// each key is changed back to a Long through toString, so a key of "42" becomes 42L.
			Map<Object, List<JSONObject>> xbrlMap = (Map<Object, List<JSONObject>>) DispatchServiceHelper.invokeBizService(
					"fi", "evp", 
					"BuildEvoucherService",
					"getXbrlJsonList",
					new Object[] {orgid, bookTypeId, periodId,voucherIds.stream().map(Object::toString).collect(Collectors.toList()) });
			LogUtil.printLog(logger, ResManager.loadKDString("findXbrlJson 参数 {}, {}, {}, {}, 返回值:{}", "ElecreceiptUtils_10", "fi-aef-common"),orgid,bookTypeId,periodId,voucherIds, xbrlMap);
			// Collectors.toMap throws IllegalStateException when two keys parse to the same Long,
			// for example "7" and 7L. The catch below turns that into an empty result.
			return xbrlMap.entrySet().stream().collect(Collectors.toMap(entry->Long.valueOf(entry.getKey().toString()), Map.Entry::getValue));
		} catch (RuntimeException re) {
			logger.error("BuildEvoucherService.getXbrlJsonList--error:{}", re.getMessage());
		}
		return Collections.emptyMap();
	}
	

	/**
	 * 影像归档---- 获取xbrl信息 findXbrlJson
	 */
	@SuppressWarnings("unchecked")
	public static Map<Long, List<JSONObject>> findXbrlJson(Set<Long> billIds) {
		try {
			// Same as the overload above but sends only the bill IDs, as strings, with no org,
			// book type or period.
			Map<Object, List<JSONObject>> xbrlMap = (Map<Object, List<JSONObject>>) DispatchServiceHelper.invokeBizService(
					"fi", "evp", 
					"BuildEvoucherService",
					"getXbrlJsonList",
					new Object[] {billIds.stream().map(Object::toString).collect(Collectors.toList()) });
			LogUtil.printLog(logger,ResManager.loadKDString("findXbrlJson 参数 {}, 返回值:{}", "ElecreceiptUtils_11", "fi-aef-common"), billIds, xbrlMap);
			return xbrlMap.entrySet().stream().collect(Collectors.toMap(entry->Long.valueOf(entry.getKey().toString()), Map.Entry::getValue));
		} catch (RuntimeException re) {
			logger.error("BuildEvoucherService.getXbrlJsonList--error:{}", re.getMessage());
		}
		return Collections.emptyMap();
	}
	/**
	 * 归档完成状态反写
	 */
	public static void callBackStatus(Long orgid,Long bookTypeId, Long periodId, Set<Long> voucherIds, boolean isarchive) {
		try {
			// The service's return value is not read, which is why the log below prints null as
			// the return value.
			DispatchServiceHelper.invokeBizService("fi", "evp", "BuildEvoucherService", "callBackStatus", new Object[] { orgid,bookTypeId, periodId,voucherIds.stream().map(Object::toString).collect(Collectors.toList()) ,  isarchive });
			LogUtil.printLog(logger,ResManager.loadKDString("callBackStatus 参数 {}, {}, {}, {}, {}, 返回值:{}", "ElecreceiptUtils_12", "fi-aef-common"), orgid, bookTypeId,periodId,voucherIds, isarchive, null);
		} catch (RuntimeException re) {
			logger.error("BuildEvoucherService.callBackStatus--error:{}", re.getMessage());
		}
		
	}
	
	/**
	 * 归档完成状态反写
	 */
	public static void callBackStatus(Set<Long> billIds, boolean isarchive) {
		try {
			// The single-argument service form is sent only the IDs, as strings, and the archive
			// flag.
			DispatchServiceHelper.invokeBizService("fi", "evp", "BuildEvoucherService", "callBackStatus", new Object[] { billIds.stream().map(Object::toString).collect(Collectors.toList()) ,  isarchive });
			LogUtil.printLog(logger,ResManager.loadKDString("callBackStatus 参数 {}, {}, 返回值:{}", "ElecreceiptUtils_13", "fi-aef-common"), billIds, isarchive, null);
		} catch (RuntimeException re) {
			logger.error("BuildEvoucherService.callBackStatus--error:{}", re.getMessage());
		}
	}

	/**
	 * 影像归档--获取自定义业务类型 findCustomBusinessTypes
	 */
	public static Map<String, Integer> findCustomBusinessTypes() {
		// Plugins return custom business type names with integer values; when two plugins return
		// the same name, the later value wins.
		PluginProxy<IBusinessTypeExtService> pluginProxy = PluginProxy.create(IBusinessTypeExtService.class,
				"kd.sdk.fi.aef.extpoint.IBusinessTypeExtService.getCustomBusinessTypes");
		List<Map<String, Integer>> customBusinessTypesList = pluginProxy.callReplace(service -> service.getCustomBusinessTypes());
		Map<String, Integer> result = new HashMap<String, Integer>(16);
		if (customBusinessTypesList != null && customBusinessTypesList.size() > 0) {
			for (Map<String, Integer> customBusinessTypes : customBusinessTypesList) {
				result.putAll(customBusinessTypes);
			}
		}
		LogUtil.printLog(logger,ResManager.loadKDString("findCustomBusinessTypes 的返回值:{}", "ElecreceiptUtils_14", "fi-aef-common"), result);
		return result;
	}
	
	public static List<QFilter> getExtAttachFilter(){
		// Both attach-filter methods use the extension point name with no method suffix, unlike
		// the other extension lookups in this class.
		PluginProxy<IAttachFilterExtService> pluginProxy = PluginProxy.create(IAttachFilterExtService.class, "kd.sdk.fi.aef.extpoint.IAttachFilterExtService");
		List<List<QFilter>> extAttachsList = pluginProxy.callReplace(service -> service.getAttachFilter());
		if (extAttachsList != null && !extAttachsList.isEmpty()) {
			// Drops null or empty plugin lists and flattens the rest into one list, keeping plugin
			// order, so [[f1],[ ],[f2,f3]] becomes [f1,f2,f3].
			List<QFilter> result = extAttachsList.stream().filter(filters-> filters!=null && !filters.isEmpty())
			.flatMap(qFilters ->qFilters.stream())
			.collect(Collectors.toList());
			LogUtil.printLog(logger, ResManager.loadKDString("getAttachFilter 的返回值:{}", "ElecreceiptUtils_15", "fi-aef-common"), result);
			return result;
		}
		// A new mutable list is returned when no plugin answered, so callers can add to it.
		return new ArrayList<>();
	}
	
	public static List<QFilter> getExtProcessAttachFilter(){
		PluginProxy<IAttachFilterExtService> pluginProxy = PluginProxy.create(IAttachFilterExtService.class, "kd.sdk.fi.aef.extpoint.IAttachFilterExtService");
		// Same flattening as getExtAttachFilter, but it asks plugins for the process attachment
		// filters.
		List<List<QFilter>> extProcessAttachsList = pluginProxy.callReplace(service -> service.getProcessAttachFilter());
		if (extProcessAttachsList != null && !extProcessAttachsList.isEmpty()) {
			List<QFilter> result = extProcessAttachsList.stream().filter(filters-> filters!=null && !filters.isEmpty())
			.flatMap(qFilters ->qFilters.stream())
			.collect(Collectors.toList());
			LogUtil.printLog(logger,ResManager.loadKDString("getExtProcessAttachFilter 的返回值:{}", "ElecreceiptUtils_16", "fi-aef-common"), result);
			return result;
		}
		return new ArrayList<>();
	}
	
	/**
	 * 影像归档--获取其他脏数据源单据
	 */
	public static List<Map<Long, Map<String, Set<Long>>>> getAdditionalDirtSourceBills(Map<Long,Map<String, Set<Long>>> existingMap, Set<Long> billIds, ArchiveContext context) {
		// The time taken by the extension is logged below, so slow plugins show up in the logs.
		long startTime = System.currentTimeMillis();
		PluginProxy<IBillDirtSourceBillExtService> pluginProxy = PluginProxy.create(IBillDirtSourceBillExtService.class, "kd.sdk.fi.aef.extpoint.IBillDirtSourceBillExtService");
		// The plugins get a read-only view of existingMap. It is a live view, and only the outer
		// map is read-only, so the inner maps and sets can still be changed.
		Map<Long, Map<String, Set<Long>>> unmodifiableView = Collections.unmodifiableMap(existingMap);
		List<Map<Long, Map<String, Set<Long>>>> result = pluginProxy
				.callReplace(service -> service.getAdditionalDirtSourceBills(context.getOrgId(), context.getBillType(), billIds,unmodifiableView));
		logger.info("IBillDirtSourceBillExtService cost: {}ms", System.currentTimeMillis()-startTime);
		LogUtil.printLog(logger, ResManager.loadKDString("getAdditionalDirtSourceBills 的返回值:{}", "ElecreceiptUtils_17", "fi-aef-common"), result);
		// Plugin results are returned unmerged, one map per plugin, and the list may be null, so
		// callers must do the merging and the null check.
		return result; 
	}


	/**
	 * 影像归档--获取其他关联单据
	 */
	public static List<Map<Long, Map<String, Set<Long>>>> getAdditionalRefBills(Map<Long,Map<String, Set<Long>>> linkUpBills, long orgId, long periodId, long booktypeId, Set<Long> voucherIds) {
		long startTime = System.currentTimeMillis();
		PluginProxy<IVoucherRefBillExtService> pluginProxy = PluginProxy.create(IVoucherRefBillExtService.class, "kd.sdk.fi.aef.extpoint.IVoucherRefBillExtService");
		// Same read-only outer view as in getAdditionalDirtSourceBills, here over the bills
		// already linked to the vouchers.
		Map<Long, Map<String, Set<Long>>> unmodifiableView = Collections.unmodifiableMap(linkUpBills);
		List<Map<Long, Map<String, Set<Long>>>> result = pluginProxy
				.callReplace(service -> service.getAdditionalRefBills(orgId, periodId, booktypeId, voucherIds,unmodifiableView));
		logger.info("IVoucherRefBillExtService cost: {}ms", System.currentTimeMillis()-startTime);
		LogUtil.printLog(logger, ResManager.loadKDString("getAdditionalRefBills 的返回值:{}", "ElecreceiptUtils_18", "fi-aef-common"), result);
		// As with the dirty-source lookup, the per-plugin list is returned as it is, and it may be
		// null.
		return result; 
	}
	

}
