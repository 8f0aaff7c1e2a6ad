/*
 * Builds archive manifest XML documents with dom4j and returns each one serialized as a Base64
 * string. The record kinds covered are vouchers, bills that vouchers reference, generic bills, tax
 * records, ledgers, asset cards, bank receipts, financial reports and electronic statements. Every
 * full builder takes the same path: it creates a docinfo root, fills a header with doctype,
 * creator name, current time, re-archive flag and description, then appends one data element per
 * record under data-list. Element creation goes through JDomB9Utils, field configuration through
 * ArchiveUtil and SysParamConfig, and every builder ends in toBase64Str. The shorter overloads
 * only supply defaults and forward to the fullest variant, and no state is shared between calls
 * apart from the static logger.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.aef.entity.Attach;
import kd.fi.aef.entity.BillInfo;
import kd.sdk.fi.gl.voucher.VoucherQuerySDK;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Stateless holder of static builders: nothing is cached between calls, so each call builds and
 * serializes its own Document and the methods can be called in any order or concurrently.
 */
public class CreateXmlUtil {

	/**
	 * Used only by toBase64Str to record failures while closing the output streams; those failures
	 * are logged and never rethrown.
	 */
	private static final Log logger = LogFactory.getLog(CreateXmlUtil.class);

	/**
	 * 生成凭证xml的base64str
	 * 
	 * @param row 凭证行数据
	 * @param list 附件集合
	 * @param refBillMap 关联单据集合
	 * @return 生成凭证xml的base64str
	 */
	public static String createVoucherXml(Row row, List<Attach> list, Map<String, Set<Long>> refBillMap) {
		// Writes exactly one data element from the given row, with a fixed addnew re-archive flag
		// and an empty header description.
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");

		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "voucher");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", "addnew");
		JDomB9Utils.addChildAndName(header, "desc");

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

		Element data = JDomB9Utils.addChildAndName(datalist, "data");
		// The id element carries the raw voucher id from the row, whereas the batch builder writes
		// a running index here and puts the voucher id into billid.
		JDomB9Utils.addChildAndName(data, "id", row.getString("id"));
		JDomB9Utils.addChildAndName(data, "voucherorgnumber", row.getString("orgnumber"));
		JDomB9Utils.addChildAndName(data, "voucherorgname", row.getString("orgname"));
		// periodnumber is reformatted by dealPeriodNumber, e.g. 202001 becomes 2020-01.
		JDomB9Utils.addChildAndName(data, "period", dealPeriodNumber(row.getString("periodnumber")));
		JDomB9Utils.addChildAndName(data, "vouchernum", row.getString("billno"));
		JDomB9Utils.addChildAndName(data, "attachnum", row.getString("attachment"));
		JDomB9Utils.addChildAndName(data, "vouchertype", row.getString("vouchertypename"));
		JDomB9Utils.addChildAndName(data, "currency", row.getString("localcurnumber"));

		Element jelinelist = JDomB9Utils.addChildAndName(data, "jeline-list");
		// A single placeholder journal line: only desc has a value, the voucher description, while
		// account, cost center and amounts are written as empty elements so the structure is
		// always present.
		Element jeline = JDomB9Utils.addChildAndName(jelinelist, "jeline");
		JDomB9Utils.addChildAndName(jeline, "accountcode");
		JDomB9Utils.addChildAndName(jeline, "accountname");
		JDomB9Utils.addChildAndName(jeline, "desc", row.getString("vdescription"));
		JDomB9Utils.addChildAndName(jeline, "costcenter");
		JDomB9Utils.addChildAndName(jeline, "dr");
		JDomB9Utils.addChildAndName(jeline, "cr");

		Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
		// The type argument is null here, whereas the batch builder passes its refBillTypes set
		// for the same helper.
		JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", refBillMap, null);

		Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
		// Files are keyed by the voucher number (billno) with no explicit file name, whereas the
		// batch builder keys them by voucher id and passes a name from voucherFileNameMap.
		JDomB9Utils.addFiles(filelist, "file", list, row.getString("billno"), null);

		return toBase64Str(document);
	}

	/**
	 * 生成凭证xml的base64str
	 * 
	 * @param xmlDesc 前端打包成xml描述信息
	 * @param rows 凭证行数据
	 * @param attachUrlMap 附件集合
	 * @param refbills 影像信息
	 * @param linkUpBills 关联单据集合
	 * @param voucherFileNameMap 凭证文件名集合
	 * @param refBillTypes 关联单据类型集合
	 * @param flag 标记
	 * @return 生成凭证xml的base64str
	 */
	public static String createBatchVoucherXml(String xmlDesc, DataSet rows,
			Map<Long, List<Attach>> attachUrlMap, Map<String, Object> refbills,
			Map<Long, Map<String, Set<Long>>> linkUpBills, Map<Long, String> voucherFileNameMap,
			Set<String> refBillTypes, String flag, Map<Long, Set<String>> voucherInvoiceMap) {
		// Forwards with an empty extInvoiceMap and an empty otherData map. As a result, the full
		// builder finds no extVoucherMap, so ids fall back to gl_voucher plus the id, writes an
		// empty period for a configured period field, and adds no external invoice lists.
		return createBatchVoucherXml(xmlDesc, rows, attachUrlMap, refbills, linkUpBills, voucherFileNameMap,
				refBillTypes, flag, voucherInvoiceMap, new HashMap<Long,JSONArray>(), new HashMap());
	}

	/**
	 * 生成凭证xml的base64str
	 * 
	 * @param xmlDesc  前端打包成xml描述信息
	 * @param rows  凭证行数据
	 * @param attachUrlMap  附件集合
	 * @param refbills  影像信息
	 * @param linkUpBills  关联单据集合
	 * @param voucherFileNameMap  凭证文件名集合
	 * @param refBillTypes  关联单据类型集合
	 * @param flag  标记
	 * @return 生成凭证xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createBatchVoucherXml(String xmlDesc, DataSet rows,
			Map<Long, List<Attach>> attachUrlMap, Map<String, Object> refbills,
			Map<Long, Map<String, Set<Long>>> linkUpBills, Map<Long, String> voucherFileNameMap,
			Set<String> refBillTypes, String flag, Map<Long, Set<String>> voucherInvoiceMap,HashMap<Long,JSONArray> extInvoiceMap, Map<String, Object> otherData) {

		// Rows are consumed once through the DataSet iterator; the optional entry-line query runs
		// before that loop so each voucher's journal lines are already grouped by id when its data
		// element is written.
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");
				
		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "voucher");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", xmlDesc);

		// Optional map from voucher id to an external voucher JSON whose id value replaces the
		// generated gl_voucher identifier; it is null when otherData has no extVoucherMap key.
		Map<Long,JSONObject> extVoucherMap = (Map<Long,JSONObject>) otherData.get("extVoucherMap");
		// Voucher id to its ordered entry lines; stays empty unless the archiveentry parameter is
		// on, and any voucher without entries falls back to one placeholder line further down.
		Map<Long, List<Map<String, String>>> entryMap = new HashMap<>(16);
		if (SysParamConfig.getBoolean("archiveentry", false)) {	//分录要素配置
			// Only the keys of voucherFileNameMap are queried, so a voucher gets real journal
			// lines only if it also has a file name entry; each result row is one voucher entry
			// with account code and name, entry description, local debit and credit, and the
			// assist-dimension display text.
			DataSet voucherSet = VoucherQuerySDK.queryByIds(voucherFileNameMap.keySet(), null, 
					"id, entries.account.number accountcode,entries.account.name accountname, entries.edescription desc, entries.debitlocal dr, entries.creditlocal cr, entries.assgrp.display accountdimensions", null);
			// try-with-resources closes the queried DataSet once it has been read, even if filling
			// the map throws.
			try (DataSet dataSet = voucherSet) {
				for (Row row : dataSet) {
					List<Map<String, String>> eneityList = entryMap.computeIfAbsent(row.getLong("id"), value -> new ArrayList<>());
					// The LinkedHashMap keeps insertion order, but the XML below reads the keys by
					// name and fixes its own element order, placing accountdimensions before
					// costcenter.
					Map<String, String> eneityMap = new LinkedHashMap<>(16);
					eneityMap.put("accountcode", row.getString("accountcode"));
					eneityMap.put("accountname", row.getString("accountname"));
					eneityMap.put("desc", row.getString("desc"));
					eneityMap.put("accountdimensions", row.getString("accountdimensions"));
					eneityMap.put("dr", row.getString("dr"));
					eneityMap.put("cr", row.getString("cr"));
					eneityList.add(eneityMap);
				}
			}
		}

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		// Configured XML fields for gl_voucher; when this collection is non-empty it replaces the
		// whole fixed field set written in the else branch.
		DynamicObjectCollection fileds = ArchiveUtil.getXmlfileds("gl_voucher");
		// Field names resolved through ArchiveUtil for id, description and period; they are used
		// to spot those three among the configured fields and to read the description from the
		// row.
		String idField = ArchiveUtil.getFieldName("gl_voucher", "id");
		String descField = ArchiveUtil.getFieldName("gl_voucher", "vdescription");
		String periodField = ArchiveUtil.getFieldName("gl_voucher", "period");
		// Running 1-based index written as each data element's id, e.g. the third voucher row gets
		// id 3.
		int i = 0;
		for (Row row : rows) {
			i = i + 1;
			Long voucherId = row.getLong(idField);
			// Either lookup may yield null for a voucher without linked bills or attachments, and
			// that null is handed to the JDomB9Utils helpers as it is.
			Map<String, Set<Long>> refbilllinkup = linkUpBills.get(voucherId);
			List<Attach> attachUrl = attachUrlMap.get(voucherId);

			Element data = JDomB9Utils.addChildAndName(datalist, "data");
			JDomB9Utils.addChildAndName(data, "id", i + "");
			if(fileds.size() > 0){
				for(DynamicObject filed : fileds){
					String xmlfiled = filed.getString("xmlfiled");
					String fieldnumber = filed.getString("fieldnumber");
					// The id field is matched on xmlfiled, while the period field is matched on
					// fieldnumber. The element is named after idField and holds the external id
					// when extVoucherMap has one for this voucher, otherwise gl_voucher followed
					// by the id, e.g. gl_voucher123.
					if(xmlfiled.equals(idField)){
						if (extVoucherMap != null && !extVoucherMap.isEmpty() && extVoucherMap.get(voucherId) != null) {
							JDomB9Utils.addChildAndName(data, idField, "" + extVoucherMap.get(voucherId).get("id"));
							continue;
						}
						JDomB9Utils.addChildAndName(data, idField, "gl_voucher"+ voucherId.toString());
						continue;
					}
					// The configured period field takes otherData's period value instead of the
					// row value, or an empty string when no period was supplied.
					if(fieldnumber.equals(periodField)){
						JDomB9Utils.addChildAndName(data, xmlfiled, otherData.getOrDefault("period","").toString());
						continue;
					}
					// Every other configured field is read from the row through
					// ArchiveUtil.getFieldValue and written under its xmlfiled name.
					JDomB9Utils.addChildAndName(data, filed.getString("xmlfiled"), ArchiveUtil.getFieldValue(row, filed));
				}
			} else {
				// Fixed layout used when no fields are configured; here the identifier goes into
				// an element named billid rather than one named after idField, with the same
				// external-id-or-gl_voucher rule.
				if (extVoucherMap != null && !extVoucherMap.isEmpty() && extVoucherMap.get(voucherId) != null) {
					JDomB9Utils.addChildAndName(data, "billid", "" + extVoucherMap.get(voucherId).get("id"));
				} else {
					JDomB9Utils.addChildAndName(data, "billid", "gl_voucher" + voucherId.toString());
				}
				JDomB9Utils.addChildAndName(data, "voucherorgnumber", row.getString("orgnumber"));
				JDomB9Utils.addChildAndName(data, "voucherorgname", row.getString("orgname"));
				JDomB9Utils.addChildAndName(data, "period", dealPeriodNumber(row.getString("periodnumber")));
				JDomB9Utils.addChildAndName(data, "vouchernum", row.getString("billno"));
				JDomB9Utils.addChildAndName(data, "attachnum", row.getString("attachment"));
				JDomB9Utils.addChildAndName(data, "vouchertype", row.getString("vouchertypename"));
				JDomB9Utils.addChildAndName(data, "currency", row.getString("localcurnumber"));
				JDomB9Utils.addChildAndName(data, "totaldebitloc", row.getString("debitlocamount"));
				JDomB9Utils.addChildAndName(data, "totalcreditloc", row.getString("creditlocamount"));
				// A missing auditor is written as the literal text null, whereas missing account
				// or posting dates below become empty strings.
				JDomB9Utils.addChildAndName(data, "auditing", row.getString("auditorname") == null ? "null" : row.getString("auditorname"));
				JDomB9Utils.addChildAndName(data, "creater", row.getString("creatorname"));
				JDomB9Utils.addChildAndName(data, "accountdate", row.getDate("accountdate") == null ? "" : DateUtil.getTimeStr(row.getDate("accountdate")));
				JDomB9Utils.addChildAndName(data, "posting_date", row.getDate("posting_date") == null ? "" : DateUtil.getTimeStr(row.getDate("posting_date")));
			}
			Element jelinelist = JDomB9Utils.addChildAndName(data, "jeline-list");
			// Real entry lines are written only when the archiveentry query returned some for this
			// voucher; otherwise a single placeholder line with just the description keeps
			// jeline-list non-empty.
			if(entryMap.get(voucherId) != null && entryMap.get(voucherId).size() > 0){
				List<Map<String, String>> list = entryMap.get(voucherId);
				for (Map<String, String> map : list) {
					Element jeline = JDomB9Utils.addChildAndName(jelinelist, "jeline");
					JDomB9Utils.addChildAndName(jeline, "accountcode", map.get("accountcode"));
					JDomB9Utils.addChildAndName(jeline, "accountname", map.get("accountname"));
					JDomB9Utils.addChildAndName(jeline, "desc", map.get("desc"));
					JDomB9Utils.addChildAndName(jeline, "accountdimensions", map.get("accountdimensions"));
					JDomB9Utils.addChildAndName(jeline, "costcenter");
					JDomB9Utils.addChildAndName(jeline, "dr", map.get("dr"));
					JDomB9Utils.addChildAndName(jeline, "cr", map.get("cr"));
				}
			} else {
				Element jeline = JDomB9Utils.addChildAndName(jelinelist, "jeline");
				JDomB9Utils.addChildAndName(jeline, "accountcode");
				JDomB9Utils.addChildAndName(jeline, "accountname");
				JDomB9Utils.addChildAndName(jeline, "desc", row.getString(descField));
				JDomB9Utils.addChildAndName(jeline, "costcenter");
				JDomB9Utils.addChildAndName(jeline, "dr");
				JDomB9Utils.addChildAndName(jeline, "cr");
			}
			Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
			JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", refbilllinkup, refBillTypes);
			Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
			String fileName = voucherFileNameMap.get(voucherId);
			JDomB9Utils.addFiles(filelist, "file", attachUrl, voucherId.toString(), fileName);
			// The invoice-platform block is added only when this voucher has at least one serial
			// number. The system type is fixed to FPY, ip and port are left empty, and each serial
			// number becomes one invoice whose number, code and download url are empty.
			if(voucherInvoiceMap != null && voucherInvoiceMap.size() > 0 && voucherInvoiceMap.get(voucherId) != null && voucherInvoiceMap.get(voucherId).size() > 0){
				Element invoicesys = JDomB9Utils.addChildAndName(data, "invoicesys");
				JDomB9Utils.addChildAndName(invoicesys, "invoicesystype", "FPY");
				JDomB9Utils.addChildAndName(invoicesys, "invoicesysip");
				JDomB9Utils.addChildAndName(invoicesys, "invoicesysport");

				Element invoicelist = JDomB9Utils.addChildAndName(data, "invoice-list");
				for(String seqNo : voucherInvoiceMap.get(voucherId)) {
					Element invoice = invoicelist.addElement("invoice");
					JDomB9Utils.addChildAndName(invoice, "serialNo", seqNo);
					JDomB9Utils.addChildAndName(invoice, "invoiceno");
					JDomB9Utils.addChildAndName(invoice, "invoicecode");
					JDomB9Utils.addChildAndName(invoice, "downloadurl");
				}
			}
			// Once any external invoices are supplied, every voucher gets an invoice-list element,
			// which stays empty for vouchers absent from extInvoiceMap. Each JSON object becomes
			// one invoice whose keys become child element names and whose values are written
			// through toString.
			if(extInvoiceMap.size() > 0){
				Element invoicelist = JDomB9Utils.addChildAndName(data, "invoice-list");
				if(extInvoiceMap.get(voucherId) != null && extInvoiceMap.get(voucherId).size() > 0){
					JSONArray array = extInvoiceMap.get(voucherId);
					for(Object invoiceJson : array){
						JSONObject json = (JSONObject) invoiceJson;
						Element invoice = invoicelist.addElement("invoice");
						for(Map.Entry<String, Object> entry : json.entrySet()){
							String fieldKey = entry.getKey();
							String fieldVal = entry.getValue().toString();
							JDomB9Utils.addChildAndName(invoice, fieldKey, fieldVal);
						}
					}
				}
			}
		}
		
		return toBase64Str(document);
	}

	/**
	 * 生成凭证引用单据XML的base64str
	 * 
	 * @param linkUpBillInfos 关联单据信息
	 * @param billAndRefvoucherIds 关联的引用凭证
	 * @param extMap 扩展参数
	 * @return 生成凭证引用单据XML的base64str
	 */
    public static String createVoucherRefBillXml(Map<String, List<BillInfo>> linkUpBillInfos,
            Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, Map<String, Object> extMap) {

		// Caches bill type to entity display name, so the metadata lookup runs once per bill type
		// even if the type appeared again.
		Map<String, String> billTypeAndNameMap = new HashMap<>();
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");

        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "srcVoucher");
        JDomB9Utils.addChildAndName(header, "creater", getSysName());
        JDomB9Utils.addChildAndName(header, "time", getTimeStr());
        // The re-archive flag comes from extMap's flag entry, and the header description is left
        // empty.
        JDomB9Utils.addChildAndName(header, "rearchflag", (String) extMap.get("flag"));
        JDomB9Utils.addChildAndName(header, "desc");

        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		
		// Comma-separated list of extra bill types treated like invoices, read once per call; e.g.
		// a value a,b marks bill types a and b.
		String invoiceStr = SysParamConfig.get("hasinvoicebill");
		// extMap must carry imageMap, since it is read for every bill; errRefBills and
		// refAttachMap are checked for null before use.
		Map<String, Object> imageMap = (Map<String, Object>)extMap.get("imageMap");
		Map<String, Set<Object>> errRefBills = (Map<String, Set<Object>>)extMap.get("errRefBills");
		Map<Long, List<Attach>> refAttachMap = (Map<Long, List<Attach>>)extMap.get("refAttachMap");
		// Bill ids grouped by bill type that count as main bills, derived from needArchiveIds and
		// consulted for the ismainbill flag.
		Map<String, Set<Long>> mainBills = AefUtil.getMainBills((Set<Long>)extMap.get("needArchiveIds"));
		Map<Long, BillInfo> voucherInfoMap = (Map<Long, BillInfo>) extMap.get("voucherInfoMap");	//凭证信息集合
		
		// The counter is shared across all bill types, so ids keep rising from one type to the
		// next. It is increased before the skip check below, so a skipped bill leaves a gap, e.g.
		// ids 1 and 3 when the second bill is skipped.
		int i = 0;
		for (Map.Entry<String, List<BillInfo>> linkUpBillInfo : linkUpBillInfos.entrySet()) {
			String billType = linkUpBillInfo.getKey();
			// The id field name and the configured XML fields are resolved per bill type, because
			// each type can carry its own field configuration.
			String idField = ArchiveUtil.getFieldName(billType, "id");
			DynamicObjectCollection fileds = ArchiveUtil.getXmlfileds(billType);
			if (!billTypeAndNameMap.containsKey(billType)) {
				String billTypeName = EntityMetadataCache.getDataEntityType(billType).getDisplayName().toString();
				billTypeAndNameMap.put(billType, billTypeName);
			}
			List<BillInfo> link = linkUpBillInfo.getValue();
			// Filing ids are fetched once for all bills of this type and then checked per bill to
			// produce existEntity.
			Set<Long> billIds = link.stream().map((t) -> (Long)t.getBillId()).collect(Collectors.toSet());
			Set<Long> fillingIds = SingleArchiveUtil.getFilingIds(billType, billIds);
            for (BillInfo billInfo : link) {
				i = i + 1;
				if (errRefBills != null && errRefBills.get(billType) != null && errRefBills.get(billType).size() > 0
						&& errRefBills.get(billType).contains(billInfo.getBillId())) { // 前面过滤过的引用单据，清单文件信息里面剔除
					continue;
				}
                Element data = JDomB9Utils.addChildAndName(datalist, "data");
                JDomB9Utils.addChildAndName(data, "id", i + "");
				// 发票类单据或参数配置的单据需要添加字段isFPYBill
				List<String> invoiceList = ArchiveUtil.INVOICELIST;
				List<String> sysList = new ArrayList<>(3);
				// An empty hasinvoicebill parameter leaves sysList empty, so only
				// ArchiveUtil.INVOICELIST decides whether isFPYBill is written.
				if (StringUtils.isNotEmpty(invoiceStr)) {
					sysList = Arrays.asList(invoiceStr.split(","));
				}
				if (invoiceList.contains(billType) || sysList.contains(billType)) {
					// 判断是否发票需要分发(为A才分发到发票云，否则该字段设置false)
					if ("A".equals(imageMap.get("enable"))) {
						JDomB9Utils.addChildAndName(data, "isFPYBill", "true");
					} else {
						JDomB9Utils.addChildAndName(data, "isFPYBill", "false");
					}
				}
				// These two bill types are always flagged isFPYSIM, independent of the invoice
				// checks above.
				if ("sim_original_bill".equals(billType) || "ar_finarbill".equals(billType)) {
					JDomB9Utils.addChildAndName(data, "isFPYSIM", "true");
				}
				// ap_finapbill ids are prefixed with ap_invoice_ instead of the bill type, e.g.
				// bill 42 becomes ap_invoice_42; every other type becomes type_id.
				if ("ap_finapbill".equals(billType)) {
					JDomB9Utils.addChildAndName(data, "billid", "ap_invoice_" + billInfo.getBillId().toString());
				} else {
					JDomB9Utils.addChildAndName(data, "billid", billType + "_" + billInfo.getBillId().toString());
				}
                // Configured fields are taken from the BillInfo's pre-filled field map keyed by
                // XML name, skipping the id field. Without configuration, only the bill number and
                // the account book number and name from extMap are written.
                if (fileds.size() > 0) {
					Map<String, String> fieldMap = billInfo.getFieldMap();
                    for (DynamicObject filed : fileds) {
						String xmlfiled = filed.getString("xmlfiled");
						if (xmlfiled.equals(idField)) {
							continue;
						}
                        JDomB9Utils.addChildAndName(data, filed.getString("xmlfiled"), fieldMap.get(filed.getString("xmlfiled")));
					}
				} else {
                    JDomB9Utils.addChildAndName(data, "billcode", billInfo.getBillNo());
					JDomB9Utils.addChildAndName(data, "voucherorgnumber", (String) extMap.get("accountBookNo")); 
					JDomB9Utils.addChildAndName(data, "voucherorgname", (String) extMap.get("accountBookName")); 
				}
                // billtype holds the cached display name, not the type key.
                JDomB9Utils.addChildAndName(data, "billtype", billTypeAndNameMap.get(billType));
                JDomB9Utils.addChildAndName(data, "period", (String) extMap.get("period"));

                // getBillId returns an object, so it is converted through its string form to a
                // Long for the lookups in fillingIds, mainBills and billAndRefvoucherIds.
                Long billId = Long.valueOf(billInfo.getBillId().toString());
                boolean existEntity = fillingIds.contains(billId);
                JDomB9Utils.addChildAndName(data, "existEntity", String.valueOf(existEntity));
                
                boolean ismainbill = mainBills.containsKey(billType) && mainBills.get(billType).contains(billId);
                JDomB9Utils.addChildAndName(data, "ismainbill", String.valueOf(ismainbill));
                
                Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
                
				// When no reference map exists for this bill type, the bill ends here: it keeps
				// its empty refbill-list but gets no file-list and no image block.
				if (billAndRefvoucherIds.get(billType) == null) {
                    continue;
                }
                
                // Voucher ids that reference this bill; they are written with their details looked
                // up in voucherInfoMap.
                Set<Long> ids = billAndRefvoucherIds.get(billType).get(billId);
				if (ids != null && !ids.isEmpty()) {
					JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", ids, voucherInfoMap);
				}
                
				Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
				Element file = JDomB9Utils.addChildAndName(filelist, "file");
				// The main file is always named type_id.pdf, e.g. ar_finarbill_7.pdf, for both
				// name and srcname.
				String name = billType + "_" + billInfo.getBillId().toString() + ".pdf";
                JDomB9Utils.addChildAndName(file, "name", name);
                JDomB9Utils.addChildAndName(file, "srcname", name);

				// 把单据关联的附件也上传
				if (refAttachMap != null && refAttachMap.size() > 0) {
					List<Attach> attaches = refAttachMap.get(billId);
					if (attaches != null) {
						for (Attach attachfile : attaches) {
							// Attachment names join bill id, file size and file name with
							// underscores, e.g. 7_2048_scan.pdf, so equal file names with
							// different sizes yield different names; srcname keeps the plain file
							// name.
							Element attach = filelist.addElement("file");
							JDomB9Utils.addChildAndName(attach, "name",
									billId + "_" + attachfile.getFileSize() + "_" + attachfile.getFileName());
							JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
						}
					}
				}
				// 清单单据数据图片ImageNumber字段记录
				Map<String, Map<Long, List<String>>> numbermap = (Map<String, Map<Long, List<String>>>) imageMap
						.get("numbermap");
				// The image block is written only if numbermap lists at least one image number for
				// this type and bill; a missing system type, ip or port is written as the text
				// null.
				if (numbermap != null && numbermap.size() > 0 && numbermap.get(billType) != null
						&& numbermap.get(billType).get(billId) != null && numbermap.get(billType).get(billId).size() > 0) {
					Element imagesys = JDomB9Utils.addChildAndName(data, "imagesys");
					JDomB9Utils.addChildAndName(imagesys, "imagesystype",
							imageMap.get("imagesystype") == null ? "null" : (String) imageMap.get("imagesystype"));
					JDomB9Utils.addChildAndName(imagesys, "imagesysip",
							imageMap.get("imagesysip") == null ? "null" : (String) imageMap.get("imagesysip"));
					JDomB9Utils.addChildAndName(imagesys, "imagesysport",
							imageMap.get("imagesysport") == null ? "null" : (String) imageMap.get("imagesysport"));
					Element imagelist = JDomB9Utils.addChildAndName(data, "image-list");
					List<String> imagenumbers = numbermap.get(billType).get(billId);
					for (String imagenumber : imagenumbers) {
						Element image = JDomB9Utils.addChildAndName(imagelist, "image");
						JDomB9Utils.addChildAndName(image, "imagenumber", imagenumber);
					}
				}
            }
		}

        return toBase64Str(document);
	}
	
	/**
	 * 生成通用单据xml的base64str
	 * 
	 * @param rows 数据集
	 * @param invoiceUrlMap 单据文件名集合
	 * @param billName 单据名称
	 * @param refAttachMap 关联的附件
	 * @param imageMap 影像信息
	 * @param billType 单据类型
	 * @param flag 标记
	 * @param fillingIds 已归档id集合
	 * @param needArchiveIds 可归档的单据
	 * @return 生成通用单据xml的base64str
	 */
	public static String createCommonBillXml(DataSet rows, Map<Long, List<String>> invoiceUrlMap,
			String billName, Map<Long, List<Attach>> refAttachMap, Map<String, Object> imageMap, String billType,
			String flag, Set<Long> fillingIds, Set<Long> needArchiveIds) {

		// Forwards with null dirtSourceBills, so no refbill-list is written for any bill.
		return createCommonBillXml(rows, invoiceUrlMap, billName, refAttachMap, imageMap, billType, flag, fillingIds,
				needArchiveIds, null);
	}

	/**
     * 
     * 生成通用单据xml的base64str
     * 
     * @param rows 数据集
     * @param invoiceUrlMap 单据文件名集合
     * @param billName 单据名称
     * @param refAttachMap 关联的附件
     * @param imageMap 影像信息
     * @param billType 单据类型
     * @param flag 标记
     * @param fillingIds 已归档id集合
     * @param needArchiveIds 可归档的单据
     * @param dirtSourceBills 脏数据源单信息
     * @return 生成通用单据xml的base64str
     */
	public static String createCommonBillXml(DataSet rows, Map<Long, List<String>> invoiceUrlMap,
			String billName, Map<Long, List<Attach>> refAttachMap, Map<String, Object> imageMap, String billType,
			String flag, Set<Long> fillingIds, Set<Long> needArchiveIds, Map<Long, List<BFRow>> dirtSourceBills) {

		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");

		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "srcVoucher");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", billName);

		// The parameter and field configuration are read once per call, since billType is fixed
		// for the whole DataSet.
		String invoiceStr = SysParamConfig.get("hasinvoicebill");
		List<String> invoiceList = ArchiveUtil.INVOICELIST;
		DynamicObjectCollection fileds = ArchiveUtil.getXmlfileds(billType);
		String idField = ArchiveUtil.getFieldName(billType, "id");
		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		int i = 0;
		for (Row row : rows) {
			
			// Rows whose id is not in needArchiveIds are skipped before the counter moves, so the
			// emitted ids run 1, 2, 3 without gaps; needArchiveIds must be non-null.
			if(!needArchiveIds.contains(row.getLong(idField))) {
				continue;
			}
			i = i + 1;
			Long billId = row.getLong(idField);
			Element data = JDomB9Utils.addChildAndName(datalist, "data");
			JDomB9Utils.addChildAndName(data, "id", i + "");
			// 发票类单据或参数配置的单据需要添加字段isFPYBill
			List<String> sysList = new ArrayList<>(3);
			if (StringUtils.isNotEmpty(invoiceStr)) {
				sysList = Arrays.asList(invoiceStr.split(","));
			}
			// Bill types in INVOICELIST or in the hasinvoicebill parameter get isFPYBill, which is
			// true only when imageMap's enable value is A.
			if (invoiceList.contains(billType) || sysList.contains(billType)) {
				// 判断是否发票需要分发(为A才分发到发票云，否则该字段设置false)
				if ("A".equals(imageMap.get("enable"))) {
					JDomB9Utils.addChildAndName(data, "isFPYBill", "true");
				} else {
					JDomB9Utils.addChildAndName(data, "isFPYBill", "false");
				}
			}
			if ("sim_original_bill".equals(billType) || "ar_finarbill".equals(billType)) {
				JDomB9Utils.addChildAndName(data, "isFPYSIM", "true");
			}
			// Same prefix rule as for referenced bills: ap_finapbill becomes ap_invoice_ plus the
			// id, and any other type becomes type_id.
			if("ap_finapbill".equals(billType)){
				JDomB9Utils.addChildAndName(data, "billid", "ap_invoice_" + row.getString(idField));
			} else{
				JDomB9Utils.addChildAndName(data, "billid", billType + "_" + row.getString(idField));
			}
			// With configured fields, every value except the id comes from the row through
			// getFieldValue; without configuration, a fixed bill number and organisation layout is
			// used.
			if (fileds.size() > 0) {
				for (DynamicObject filed : fileds) {
					String xmlfiled = filed.getString("xmlfiled");
					if (xmlfiled.equals(idField)) {
						continue;
					}
					JDomB9Utils.addChildAndName(data, filed.getString("xmlfiled"),
							ArchiveUtil.getFieldValue(row, filed));
				}
			} else {
				JDomB9Utils.addChildAndName(data, "billcode", row.getString("billno"));
				JDomB9Utils.addChildAndName(data, "voucherorgnumber", row.getString("orgnumber"));
				JDomB9Utils.addChildAndName(data, "voucherorgname", row.getString("orgname"));
				// Only in the unconfigured layout: cas_balanceadjust adds bank, account and
				// business date, while cas_bankstatement adds only the business date.
				if ("cas_balanceadjust".equals(billType)) {
					JDomB9Utils.addChildAndName(data, "openingBank", row.getString("openingBank"));
					JDomB9Utils.addChildAndName(data, "bankAccount", row.getString("bankAccount"));
					JDomB9Utils.addChildAndName(data, "biz_date", DateUtil.getTimeStr(row.getDate("biz_date")));
				} else if ("cas_bankstatement".equals(billType)) {
					JDomB9Utils.addChildAndName(data, "biz_date", DateUtil.getTimeStr(row.getDate("biz_date")));
				}
			}
			// The two cash types take their period from periodnumber (202001 becomes 2020-01).
			// Every other type formats the xinghanperiod date with DateUtil.getShortStr and writes
			// the text null when it is missing.
			if ("cas_balanceadjust".equals(billType) || "cas_bankstatement".equals(billType)) {
				JDomB9Utils.addChildAndName(data, "period", dealPeriodNumber(row.getString("periodnumber")));
			} else {
				JDomB9Utils.addChildAndName(data, "period", row.getDate("xinghanperiod") == null ? "null" : DateUtil.getShortStr(row.getDate("xinghanperiod")));
			}
			// billtype here is the caller-supplied billName, not a metadata display name.
			JDomB9Utils.addChildAndName(data, "billtype", billName);
			boolean existEntity = fillingIds.contains(billId);
			JDomB9Utils.addChildAndName(data, "existEntity", String.valueOf(existEntity));

			// 关联脏单据信息
			if (dirtSourceBills != null) {
				List<BFRow> bfRows = dirtSourceBills.get(billId);
				Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
				JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", bfRows);
			}

			Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
			// Each invoice file name becomes one file element with identical name and srcname; a
			// bill with no names gets an empty file-list apart from attachments.
			List<String> urls = invoiceUrlMap.get(billId);
			if (urls != null && urls.size() > 0){
				for (String fileName : urls){
					Element file = JDomB9Utils.addChildAndName(filelist, "file");
					JDomB9Utils.addChildAndName(file, "name", fileName);
					JDomB9Utils.addChildAndName(file, "srcname", fileName);
				}
			}
			// 把单据关联的附件也上传
			List<Attach> attaches = refAttachMap.get(billId);
			if (attaches != null) {
				for (Attach attachfile : attaches) {
					Element attach = filelist.addElement("file");
					JDomB9Utils.addChildAndName(attach, "name", billId+"_"+attachfile.getFileSize()+"_"+attachfile.getFileName());
					JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
				}
			}
			// 清单单据数据图片ImageNumber字段记录
			Map<String,Map<Long,List<String>>> numbermap = (Map<String,Map<Long,List<String>>>)imageMap.get("numbermap");
			// The image block follows the same rule as for referenced bills: it appears only when
			// numbermap holds image numbers for this type and bill.
			if (numbermap != null && numbermap.size() > 0 && numbermap.get(billType) != null && numbermap.get(billType).get(billId) != null &&
					numbermap.get(billType).get(billId).size() > 0) {
				Element imagesys = JDomB9Utils.addChildAndName(data, "imagesys");
				JDomB9Utils.addChildAndName(imagesys, "imagesystype", imageMap.get("imagesystype")==null? "null" : (String)imageMap.get("imagesystype"));
				JDomB9Utils.addChildAndName(imagesys, "imagesysip", imageMap.get("imagesysip")==null? "null" : (String)imageMap.get("imagesysip"));
				JDomB9Utils.addChildAndName(imagesys, "imagesysport", imageMap.get("imagesysport")==null ? "null" : (String)imageMap.get("imagesysport"));
				Element imagelist = JDomB9Utils.addChildAndName(data, "image-list");
				List<String> imagenumbers = numbermap.get(billType).get(billId);
				for (String imagenumber : imagenumbers) {
					Element image = JDomB9Utils.addChildAndName(imagelist, "image");
					JDomB9Utils.addChildAndName(image, "imagenumber", imagenumber);
				}
			}
		}

		return toBase64Str(document);
	}

	/**
	 * 生成税务类xml的base64str
	 * 
	 * @param taxarchivedata 税务归档数据类型(bill或tccit)
	 * @param rows 数据集
	 * @param declareList 报税表集合
	 * @param invoiceUrlMap 单据文件名集合
	 * @param billName 单据名称
	 * @param refAttachMap 关联的附件
	 * @param billType 单据类型
	 * @param flag 标记
	 * @param needArchiveIds 可归档的单据
	 * @param extMap 扩展参数
	 * @return 税务类xml的base64str
	 */
	public static String createTaxBillXml(String taxarchivedata, DataSet rows, List<Map<String, Object>> declareList,
			Map<Long, String> invoiceUrlMap, String billName, Map<Long, List<Attach>> refAttachMap, String billType,
			String flag, Set<Long> needArchiveIds, Map<String, Object> extMap) {

		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");

		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "taxReport");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", billName);

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		int i = 0;

		// In bill mode, a null or empty needArchiveIds means no filtering; otherwise rows outside
		// it are skipped before the counter moves.
		if ("bill".equals(taxarchivedata)) {

			for (Row row : rows) {
				if ((needArchiveIds != null && needArchiveIds.size() > 0) && !needArchiveIds.contains(row.getLong("id"))) {
					continue;
				}
				i = i + 1;
				Element data = JDomB9Utils.addChildAndName(datalist, "data");
				JDomB9Utils.addChildAndName(data, "id", i + "");
				JDomB9Utils.addChildAndName(data, "billid", billType + "_" + row.getString("id"));
				// period, taxtimestart and taxtimeend all come from the single datefield date: the
				// period in short form and both time bounds in full form. taxcode, taxname and
				// taxnumber are blank in this mode.
				JDomB9Utils.addChildAndName(data, "period", DateUtil.getShortStr(row.getDate("datefield")));
				JDomB9Utils.addChildAndName(data, "type", billName);
				JDomB9Utils.addChildAndName(data, "taxcode", "");
				JDomB9Utils.addChildAndName(data, "taxname", "");
				JDomB9Utils.addChildAndName(data, "voucherorgnumber", row.getString("orgnumber"));
				JDomB9Utils.addChildAndName(data, "voucherorgname", row.getString("orgname"));
				JDomB9Utils.addChildAndName(data, "taxnumber", "");
				JDomB9Utils.addChildAndName(data, "taxtimestart", DateUtil.getTimeStr(row.getDate("datefield")));
				JDomB9Utils.addChildAndName(data, "taxtimeend", DateUtil.getTimeStr(row.getDate("datefield")));
				// groupname is read from extMap for every record, so extMap must be non-null in
				// both modes.
				JDomB9Utils.addChildAndName(data, "groupname", (String) extMap.get("groupname"));
				Long billId = row.getLong("id");
				Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
				Element file = JDomB9Utils.addChildAndName(filelist, "file");
				// invoiceUrlMap holds one file name per bill; a bill without an entry still gets a
				// file element, with the null name passed on to the helper.
				String name = invoiceUrlMap.get(billId);
				JDomB9Utils.addChildAndName(file, "name", name);
				JDomB9Utils.addChildAndName(file, "srcname", name);
				// 把单据关联的附件也上传
				List<Attach> attaches = refAttachMap.get(billId);
				if (attaches != null) {
					for (Attach attachfile : attaches) {
						Element attach = filelist.addElement("file");
						// Attachment names here are billId_filename, without the file size used by
						// the bill builders.
						JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getFileName());
						JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
					}
				}
			}
		}
		// tccit mode ignores rows and walks declareList instead; each map must hold id as a Long
		// plus string values for period, tax code and name, taxpayer name, tax number, and start
		// and end dates. Both modes share the counter, but only the branch matching taxarchivedata
		// runs, and any other value yields an empty data-list.
		if ("tccit".equals(taxarchivedata)) {

			for (Map<String, Object> map : declareList) {
				Long billId = (Long) map.get("id");
				i = i + 1;
				Element data = JDomB9Utils.addChildAndName(datalist, "data");
				JDomB9Utils.addChildAndName(data, "id", i + "");
				JDomB9Utils.addChildAndName(data, "billid", billType + "_" + billId);
				JDomB9Utils.addChildAndName(data, "period", (String) map.get("period"));
				JDomB9Utils.addChildAndName(data, "type", billName);
				JDomB9Utils.addChildAndName(data, "taxcode", (String) map.get("taxcode"));
				JDomB9Utils.addChildAndName(data, "taxname", (String) map.get("taxname"));
				// The taxpayer name fills voucherorgname, and the tax number fills both
				// voucherorgnumber and taxnumber.
				JDomB9Utils.addChildAndName(data, "voucherorgname", (String) map.get("taxpayername"));
				JDomB9Utils.addChildAndName(data, "voucherorgnumber", (String) map.get("taxnumber"));
				JDomB9Utils.addChildAndName(data, "taxnumber", (String) map.get("taxnumber"));
				JDomB9Utils.addChildAndName(data, "taxtimestart", (String) map.get("startdate"));
				JDomB9Utils.addChildAndName(data, "taxtimeend", (String) map.get("enddate"));
				JDomB9Utils.addChildAndName(data, "groupname", (String) extMap.get("groupname"));
				Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
				Element file = JDomB9Utils.addChildAndName(filelist, "file");
				String name = invoiceUrlMap.get(billId);
				JDomB9Utils.addChildAndName(file, "name", name);
				JDomB9Utils.addChildAndName(file, "srcname", name);
				// 把单据关联的附件也上传
				List<Attach> attaches = refAttachMap.get(billId);
				if (attaches != null) {
					for (Attach attachfile : attaches) {
						Element attach = filelist.addElement("file");
						JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getFileName());
						JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
					}
				}
			}
		}

		return toBase64Str(document);
	}

	/**
	 * 生成总账xml的base64str
	 * 
	 * @param desc 前端打包成xml描述信息
	 * @param xmlList 总账数据
	 * @return 生成总账xml的base64str
	 */
	public static String createGeneralledgerXml(String desc, List<Map<String, String>> xmlList) {
		// Defaults the re-archive flag to addnew.
		return createGeneralledgerXml(desc, xmlList, "addnew");
	}
	
	/**
	 * Uses doctype ledger; the data rows are written entirely by JDomB9Utils.addData from the list
	 * of key/value maps.
	 */
	public static String createGeneralledgerXml(String desc, List<Map<String, String>> xmlList, String flag) {
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");

		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "ledger");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", desc);

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

		// Boolean.FALSE is the only difference from createSubledgerXml besides the doctype; how
		// the flag shapes the rows is decided inside addData.
		JDomB9Utils.addData(datalist, xmlList, Boolean.FALSE);
		return toBase64Str(document);
	}

	/**
	 * 生成明细账xml的base64str
	 * 
	 * @param desc 前端打包成xml描述信息
	 * @param xmlInfos 明细账数据
	 * @param flag 标记
	 * @return 生成明细账xml的base64str
	 */
	public static String createSubledgerXml(String desc, List<Map<String, String>> xmlInfos, String flag) {
		// Sub-ledger variant with doctype detailb; it takes an explicit flag and has no defaulting
		// overload.
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");

		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "detailb");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", desc);

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

		// Passes Boolean.TRUE where the general-ledger builder passes FALSE.
		JDomB9Utils.addData(datalist, xmlInfos, Boolean.TRUE);
		return toBase64Str(document);
	}

	/**
	 * 生成固定资产xml的base64str
	 * 
	 * @param rows 固定资产数据集
	 * @param desc 前端打包成xml描述信息
	 * @param billFileNameMap 单据文件名集合
	 * @param attachUrlMap 附件集合
	 * @param flag 标记
	 * @param errIds 不可归档的单据id集合
	 * @return 生成固定资产xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createFacardfinXml(DataSet rows, String desc, Map<Long, String> billFileNameMap,
			Map<Long, List<Attach>> attachUrlMap, String flag, Set<Long> errIds) {

		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");

		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "assetscard");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		// desc precedes rearchflag in this header, the reverse of the other builders, so the
		// header element order differs.
		JDomB9Utils.addChildAndName(header, "desc", desc);
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		
		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

		// All asset-card data rows, file names and attachments, and the use of errIds, are
		// produced by JDomB9Utils.addFaChildAndName.
		JDomB9Utils.addFaChildAndName(datalist, rows, billFileNameMap, attachUrlMap, errIds);

		return toBase64Str(document);

	}

	/**
	 * 生成电子回单xml的base64str
	 * 
	 * @param receiptDys 电子回单动态对象
	 * @param refBilltypeAndIds 引用单据类型和id
	 * @param receiptIdMap 电子回单和回单id集合
	 * @param receiptUrlMap 回单url集合
	 * @param imageMap 影像集合
	 * @param billAndRefvoucherIds 单据引用凭证的id集合
	 * @param flag 标记
	 * @param recIdUrlMap 回单id和url集合
	 * @return 电子回单xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createElecreceiptXml(Map<Long, DynamicObject> receiptDys,
			Map<String, Set<Long>> refBilltypeAndIds, Map<String, Map<Long, Set<Long>>> receiptIdMap,
			Map<String, Map<Long, List<String>>> receiptUrlMap, Map<String, Object> imageMap,
			Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, String flag, Map<Long, String> recIdUrlMap) {

		// Forwards with an empty extMap, so voucherInfoMap is null when voucher references are
		// written.
		return createElecreceiptXml(receiptDys, refBilltypeAndIds, receiptIdMap, receiptUrlMap, imageMap,
				billAndRefvoucherIds, flag, recIdUrlMap, new HashMap());
	}

	/**
	 * 生成电子回单xml的base64str
	 * 
	 * @param receiptDys 电子回单动态对象
	 * @param refBilltypeAndIds 引用单据类型和id
	 * @param receiptIdMap 电子回单和回单id集合
	 * @param receiptUrlMap 回单url集合
	 * @param imageMap 影像集合
	 * @param billAndRefvoucherIds 单据引用凭证的id集合
	 * @param flag 标记
	 * @param recIdUrlMap 回单id和url集合
	 * @param extMap 扩展参数
	 * @return 电子回单xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createElecreceiptXml(Map<Long, DynamicObject> receiptDys,
			Map<String, Set<Long>> refBilltypeAndIds, Map<String, Map<Long, Set<Long>>> receiptIdMap,
			Map<String, Map<Long, List<String>>> receiptUrlMap, Map<String, Object> imageMap,
			Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, String flag, Map<Long, String> recIdUrlMap,
			Map<String, Object> extMap) {

		// Caches bill type to display name, filled once per type; the names are not written into
		// this document.
		Map<String, String> billTypeAndNameMap = new HashMap<>();
		Document document = DocumentHelper.createDocument();

		Element docinfo = document.addElement("docinfo");

		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "bankReturn");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		// Receipt headers use the full yyyy-MM-dd HH:mm:ss timestamp, unlike the month-only time
		// of the bill builders.
		JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("CAS电子回单", "FPYXmlUtils_0", "fi-aef-common", new Object[0]));
 
		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
		// voucherInfoMap is null when extMap has no such entry; it is only passed on to the
		// reference helper.
		Map<Long, BillInfo> voucherInfoMap = (Map<Long, BillInfo>) extMap.get("voucherInfoMap");	//凭证信息集合
		for (Map.Entry<String, Set<Long>> billReceipt : refBilltypeAndIds.entrySet()) {

			String billType = billReceipt.getKey();
			if (!billTypeAndNameMap.containsKey(billType)) {
				String billTypeName = EntityMetadataCache.getDataEntityType(billType).getDisplayName().toString();
				billTypeAndNameMap.put(billType, billTypeName);
			}
			Set<Long> billList = billReceipt.getValue();
			Map<Long, List<String>> urlMap = new HashMap<>(16);
			// urlMap starts as an empty map but becomes null when receiptUrlMap has no entry for
			// this bill type; both cases lead to the per-receipt url fallback below.
			if (receiptUrlMap != null) {
				urlMap = receiptUrlMap.get(billType);
			}
			for (Long billId : billList) {
				// A bill yields one data element per receipt id; bills whose type or id has no
				// receipt set produce nothing.
				Set<Long> receiptIds = new HashSet<>();
				if (receiptIdMap.containsKey(billType)) {
					receiptIds = receiptIdMap.get(billType).get(billId);
				}

				if (receiptIds != null && receiptIds.size() > 0) {
					for (Long receiptId : receiptIds) {
						Element data = JDomB9Utils.addChildAndName(datalist, "data");
						DynamicObject dyo = receiptDys.get(receiptId);
						// When the receipt object is missing, the data element still gets its
						// reference, image, file and year children but none of the receipt fields.
						if (dyo != null) {
							// id, tradeid and tradenumber are expected to be set; the remaining
							// receipt fields fall back to the text null when absent.
							JDomB9Utils.addChildAndName(data, "billid", dyo.get("id").toString());
							JDomB9Utils.addChildAndName(data, "tradeid", dyo.get("tradeid").toString());
							JDomB9Utils.addChildAndName(data, "tradenumber", dyo.get("tradenumber").toString());
							JDomB9Utils.addChildAndName(data, "payeeaccount",
									dyo.get("payeeaccount") == null ? "null" : dyo.get("payeeaccount").toString());
							JDomB9Utils.addChildAndName(data, "payeename",
									dyo.get("payeename") == null ? "null" : dyo.get("payeename").toString());
							JDomB9Utils.addChildAndName(data, "payeebank",
									dyo.get("payeebank") == null ? "null" : dyo.get("payeebank").toString());
							JDomB9Utils.addChildAndName(data, "paymentaccount",
									dyo.get("paymentaccount") == null ? "null" : dyo.get("paymentaccount").toString());
							JDomB9Utils.addChildAndName(data, "paymentname",
									dyo.get("paymentname") == null ? "null" : dyo.get("paymentname").toString());
							JDomB9Utils.addChildAndName(data, "paymentbank",
									dyo.get("paymentbank") == null ? "null" : dyo.get("paymentbank").toString());
							JDomB9Utils.addChildAndName(data, "tradedate",
									dyo.get("tradedate") == null ? "null" : dyo.get("tradedate").toString());
							JDomB9Utils.addChildAndName(data, "currency",
									dyo.get("currency") == null ? "null" : dyo.get("currency").toString());
							JDomB9Utils.addChildAndName(data, "amount",
									dyo.get("amount") == null ? "null" : dyo.get("amount").toString());
							JDomB9Utils.addChildAndName(data, "postscript",
									dyo.get("postscript") == null ? "null" : dyo.get("postscript").toString());
							// Every receipt entry is marked as a main bill.
							JDomB9Utils.addChildAndName(data, "ismainbill", "true");
						}
						// 关联凭证信息
						Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
						// billAndRefvoucherIds must contain every bill type that has receipts; the
						// referencing voucher ids are the same for all receipts of one bill.
						Set<Long> ids = billAndRefvoucherIds.get(billType).get(billId);
						if (ids != null && !ids.isEmpty()) {
							JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", ids, voucherInfoMap);
						}
						// 清单单据数据图片ImageNumber字段记录
						if (imageMap != null) {
							Map<String, Map<Long, List<String>>> numbermap = (Map<String, Map<Long, List<String>>>) imageMap
									.get("numbermap");
							if (numbermap != null && numbermap.size() > 0 && numbermap.get(billType) != null
									&& numbermap.get(billType).get(billId) != null
									&& numbermap.get(billType).get(billId).size() > 0) {
								Element imagesys = JDomB9Utils.addChildAndName(data, "imagesys");
								JDomB9Utils.addChildAndName(imagesys, "imagesystype",
										imageMap.get("imagesystype") == null ? "null"
												: (String) imageMap.get("imagesystype"));
								JDomB9Utils.addChildAndName(imagesys, "imagesysip",
										imageMap.get("imagesysip") == null ? "null"
												: (String) imageMap.get("imagesysip"));
								JDomB9Utils.addChildAndName(imagesys, "imagesysport",
										imageMap.get("imagesysport") == null ? "null"
												: (String) imageMap.get("imagesysport"));
								Element imagelist = JDomB9Utils.addChildAndName(data, "image-list");
								List<String> imagenumbers = numbermap.get(billType).get(billId);
								for (String imagenumber : imagenumbers) {
									Element image = JDomB9Utils.addChildAndName(imagelist, "image");
									JDomB9Utils.addChildAndName(image, "imagenumber", imagenumber);
								}
							}
						}

						Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
						// Files come from the bill-level url list when urlMap has entries, so all
						// receipts of one bill list the same files. Only when urlMap is null or
						// empty is the receipt's own url from recIdUrlMap used, and a non-empty
						// urlMap without this bill leaves the file-list empty.
						if (urlMap != null && urlMap.size() > 0) {
							List<String> urlList = urlMap.get(billId);
							if (urlList != null && urlList.size() > 0) {
								for (String url : urlList) {
									Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
									// Both name and srcname are derived from the url by
									// ElecreceiptUtils.getFileName.
									JDomB9Utils.addChildAndName(urlFile, "name", ElecreceiptUtils.getFileName(url));
									JDomB9Utils.addChildAndName(urlFile, "srcname", ElecreceiptUtils.getFileName(url));
								}
							}
						} else if (recIdUrlMap != null && recIdUrlMap.size() > 0) {
							Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
							JDomB9Utils.addChildAndName(urlFile, "name",
									ElecreceiptUtils.getFileName(recIdUrlMap.get(receiptId)));
							JDomB9Utils.addChildAndName(urlFile, "srcname",
									ElecreceiptUtils.getFileName(recIdUrlMap.get(receiptId)));
						}
						// year is the current calendar year, the first four characters of the
						// yyyy-MM time string, not the year of the trade date.
						JDomB9Utils.addChildAndName(data, "year", getTimeStr().substring(0, 4));
					}
				}
			}
		}

        return toBase64Str(document);
	}

	/**
	 * 生成月度报告xml的base64str
	 * 
	 * @param rptUrlMap 报告url集合
	 * @param rptGetNameMap 根据报告id得到的报告名集合
	 * @param rptGetOrgMap 根据报告id得到的组织名集合
	 * @param flag 标记
	 * @param bcmfyName 报告财政年度名
	 * @param bcmperiodName 报告期间名
	 * @return 月度报告xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createMRptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
			Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName) {
		// Defaults the report file format to .pdf.
		return createMRptXml(rptUrlMap, rptGetNameMap, rptGetOrgMap, flag, bcmfyName, bcmperiodName, ".pdf");
	}

	/**
	 * 生成月度报告xml的base64str
	 * 
	 * @param rptUrlMap 报告url集合
	 * @param rptGetNameMap 根据报告id得到的报告名集合
	 * @param rptGetOrgMap 根据报告id得到的组织名集合
	 * @param flag 标记
	 * @param bcmfyName 报告财政年度名
	 * @param bcmperiodName 报告期间名
	 * @param type 报告下载文件的格式
	 * @return 月度报告xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createMRptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
			Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName, String type) {

		// Forwards with an empty attachment map, so no extra file elements are added.
		return createMRptXml(rptUrlMap, rptGetNameMap, rptGetOrgMap, flag, bcmfyName, bcmperiodName, type,
				new HashMap(1));

	}


	/**
	 * 生成月度报告xml的base64str
	 * 
	 * @param rptUrlMap 报告url集合
	 * @param rptGetNameMap 根据报告id得到的报告名集合
	 * @param rptGetOrgMap 根据报告id得到的组织名集合
	 * @param flag 标记
	 * @param bcmfyName 报告财政年度名
	 * @param bcmperiodName 报告期间名
	 * @param type 报告下载文件的格式
	 * @param rptAttachMap 报告附件map
	 * @return 月度报告xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createMRptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
			Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName, String type,
			Map<String, List<kd.fi.aef.logic.model.Attach>> rptAttachMap) {
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");

		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "monthReport");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("月度财务报告", "FPYXmlUtils_1", "fi-aef-common", new Object[0]));
		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

		// Writes one data element per report key whose url is not blank. Keys must have at least
		// three underscore-separated parts, because the third part becomes the report id.
		for (Map.Entry<String, String> rptUrlEntry : rptUrlMap.entrySet()) {
			String rptAllUrlKey = rptUrlEntry.getKey();
			String allUrl = rptUrlEntry.getValue();

			// 跳过报告URL为空的记录
			if (StringUtils.isBlank(allUrl)) {
				continue;
			}
			// The organisation value has the form name_number, e.g. OrgA_A01 gives
			// voucherorgnumber A01 and voucherorgname OrgA; a missing value writes the text null
			// for both.
			String voucherorgnumber = rptGetOrgMap.get(rptAllUrlKey) == null ? "null"
					: rptGetOrgMap.get(rptAllUrlKey).split("_")[1] ;	// 获取报告核算组织
			String voucherorgname = rptGetOrgMap.get(rptAllUrlKey) == null ? "null"
					: rptGetOrgMap.get(rptAllUrlKey).split("_")[0];
			String reporttype = rptGetNameMap.get(rptAllUrlKey) == null ? "null" : rptGetNameMap.get(rptAllUrlKey);
			// 根据报告财政年度，期间重新生成报告期间
			String period = bulidRptPeriod(bcmfyName, bcmperiodName);

			Element data = JDomB9Utils.addChildAndName(datalist, "data");
			// For key x_y_88 the id becomes rpt_88 and billid becomes 88.
			JDomB9Utils.addChildAndName(data, "id", "rpt_" + rptAllUrlKey.split("_")[2]);
			JDomB9Utils.addChildAndName(data, "billid", rptAllUrlKey.split("_")[2]);
			JDomB9Utils.addChildAndName(data, "voucherorgnumber", voucherorgnumber);
			JDomB9Utils.addChildAndName(data, "voucherorgname", voucherorgname);
			JDomB9Utils.addChildAndName(data, "reporttype", reporttype);
			JDomB9Utils.addChildAndName(data, "period", period);

			Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
			Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");

			// name is the key plus the format suffix, e.g. x_y_88.pdf, while srcname is MRpt_
			// followed by org number, period and report type, e.g. MRpt_A01_2020-03_Balance.pdf.
			JDomB9Utils.addChildAndName(urlFile, "name", rptAllUrlKey + type);
			JDomB9Utils.addChildAndName(urlFile, "srcname","MRpt_" + voucherorgnumber + "_" + period + "_" + reporttype + type);
			// Attachments use kd.fi.aef.logic.model.Attach, not the imported Attach type, and are
			// named key_filename.
			List<kd.fi.aef.logic.model.Attach> attaches = rptAttachMap.get(rptAllUrlKey);
			if (attaches != null) {
				for (kd.fi.aef.logic.model.Attach attachfile : attaches) {
					Element attach = filelist.addElement("file");
					JDomB9Utils.addChildAndName(attach, "name", rptAllUrlKey + "_" + attachfile.getFileName());
					JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
				}
			}
		}

		return toBase64Str(document);

	}

	/**
	 * 生成季度报告xml的base64str
	 * 
	 * @param rptUrlMap 报告url集合
	 * @param rptGetNameMap 根据报告id得到的报告名集合
	 * @param rptGetOrgMap 根据报告id得到的组织名集合
	 * @param flag 标记
	 * @param bcmfyName 报告财政年度名
	 * @param bcmperiodName 报告期间名
	 * @return 季度报告xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createQRptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
			Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName) {
		// Defaults the report file format to .pdf.
		return createQRptXml(rptUrlMap, rptGetNameMap, rptGetOrgMap, flag, bcmfyName, bcmperiodName, ".pdf");
	}

	/**
	 * 生成季度报告xml的base64str
	 * 
	 * @param rptUrlMap 报告url集合
	 * @param rptGetNameMap 根据报告id得到的报告名集合
	 * @param rptGetOrgMap 根据报告id得到的组织名集合
	 * @param flag 标记
	 * @param bcmfyName 报告财政年度名
	 * @param bcmperiodName 报告期间名
	 * @param type 报告下载文件的格式
	 * @return 季度报告xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createQRptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
			Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName, String type) {

		// Forwards with an empty attachment map, so no extra file elements are added.
		return createQRptXml(rptUrlMap, rptGetNameMap, rptGetOrgMap, flag, bcmfyName, bcmperiodName, type,
				new HashMap(1));
	}

	/**
	 * 生成季度报告xml的base64str
	 * 
	 * @param rptUrlMap 报告url集合
	 * @param rptGetNameMap 根据报告id得到的报告名集合
	 * @param rptGetOrgMap 根据报告id得到的组织名集合
	 * @param flag 标记
	 * @param bcmfyName 报告财政年度名
	 * @param bcmperiodName 报告期间名
	 * @param type 报告下载文件的格式
	 * @param rptAttachMap 报告附件map
	 * @return 季度报告xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createQRptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
			Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName, String type,
			Map<String, List<kd.fi.aef.logic.model.Attach>> rptAttachMap) {
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");

		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		// Quarterly reports reuse doctype monthReport; only the desc text and the QRpt_ srcname
		// prefix differ from the monthly builder.
		JDomB9Utils.addChildAndName(header, "doctype", "monthReport");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("季度财务报告", "FPYXmlUtils_2", "fi-aef-common", new Object[0]));


		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

		for (Map.Entry<String, String> rptUrlEntry : rptUrlMap.entrySet()) {
			String rptAllUrlKey = rptUrlEntry.getKey();
			String allUrl = rptUrlEntry.getValue();

			// 跳过报告URL为空的记录
			if (StringUtils.isBlank(allUrl)) {
				continue;
			}
			String voucherorgnumber = rptGetOrgMap.get(rptAllUrlKey) == null ? "null"
					: rptGetOrgMap.get(rptAllUrlKey).split("_")[1] ;	// 获取报告核算组织
			String voucherorgname = rptGetOrgMap.get(rptAllUrlKey) == null ? "null"
					: rptGetOrgMap.get(rptAllUrlKey).split("_")[0];
			String reporttype = rptGetNameMap.get(rptAllUrlKey) == null ? "null" : rptGetNameMap.get(rptAllUrlKey);
			// 根据报告财政年度，期间重新生成报告期间
			String period = bulidRptPeriod(bcmfyName, bcmperiodName);

			Element data = JDomB9Utils.addChildAndName(datalist, "data");
			JDomB9Utils.addChildAndName(data, "id", "rpt_" + rptAllUrlKey.split("_")[2]);
			JDomB9Utils.addChildAndName(data, "billid", rptAllUrlKey.split("_")[2]);
			JDomB9Utils.addChildAndName(data, "voucherorgnumber", voucherorgnumber);
			JDomB9Utils.addChildAndName(data, "voucherorgname", voucherorgname);
			JDomB9Utils.addChildAndName(data, "reporttype", reporttype);
			JDomB9Utils.addChildAndName(data, "period", period);

			Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
			Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");

			JDomB9Utils.addChildAndName(urlFile, "name", rptAllUrlKey + type);
			// For key x_y_88 with org number A01 and period 2020-03, srcname begins
			// QRpt_A01_2020-03_, followed by the report type and suffix.
			JDomB9Utils.addChildAndName(urlFile, "srcname", "QRpt_" + voucherorgnumber + "_" + period + "_" + reporttype + type);
			List<kd.fi.aef.logic.model.Attach> attaches = rptAttachMap.get(rptAllUrlKey);
			if (attaches != null) {
				for (kd.fi.aef.logic.model.Attach attachfile : attaches) {
					Element attach = filelist.addElement("file");
					JDomB9Utils.addChildAndName(attach, "name", rptAllUrlKey + "_" + attachfile.getFileName());
					JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
				}
			}
		}

		return toBase64Str(document);

	}

	/**
	 * 生成年度报告xml的base64str
	 * 
	 * @param rptUrlMap 报告url集合
	 * @param rptGetNameMap 根据报告id得到的报告名集合
	 * @param rptGetOrgMap 根据报告id得到的组织名集合
	 * @param flag 标记
	 * @param bcmfyName 报告财政年度名
	 * @param bcmperiodName 报告期间名
	 * @return 年度报告xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createARptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
			Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName) {
		// Defaults the report file format to .pdf.
		return createARptXml(rptUrlMap, rptGetNameMap, rptGetOrgMap, flag, bcmfyName, bcmperiodName, ".pdf");
	}

	/**
	 * 生成年度报告xml的base64str
	 * 
	 * @param rptUrlMap 报告url集合
	 * @param rptGetNameMap 根据报告id得到的报告名集合
	 * @param rptGetOrgMap 根据报告id得到的组织名集合
	 * @param flag 标记
	 * @param bcmfyName 报告财政年度名
	 * @param bcmperiodName 报告期间名
	 * @param type 报告下载文件的格式
	 * @return 年度报告xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createARptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
			Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName, String type) {

		// Forwards with an empty attachment map, so no extra file elements are added.
		return createARptXml(rptUrlMap, rptGetNameMap, rptGetOrgMap, flag, bcmfyName, bcmperiodName, type,
				new HashMap(1));

	}

	/**
	 * 生成年度报告xml的base64str
	 * 
	 * @param rptUrlMap 报告url集合
	 * @param rptGetNameMap 根据报告id得到的报告名集合
	 * @param rptGetOrgMap 根据报告id得到的组织名集合
	 * @param flag 标记
	 * @param bcmfyName 报告财政年度名
	 * @param bcmperiodName 报告期间名
	 * @param type 报告下载文件的格式
	 * @param rptAttachMap 报告附件map
	 * @return 年度报告xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createARptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
			Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName, String type,
			Map<String, List<kd.fi.aef.logic.model.Attach>> rptAttachMap) {
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");

		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		// Annual reports also use doctype monthReport; they differ by desc text, the ARpt_ prefix,
		// and the added year and barcode elements.
		JDomB9Utils.addChildAndName(header, "doctype", "monthReport");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getLongTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("年度财务报告", "FPYXmlUtils_3", "fi-aef-common", new Object[0]));

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

		for (Map.Entry<String, String> rptUrlEntry : rptUrlMap.entrySet()) {
			String rptAllUrlKey = rptUrlEntry.getKey();
			String allUrl = rptUrlEntry.getValue();

			// 跳过报告URL为空的记录
			if (StringUtils.isBlank(allUrl)) {
				continue;
			}
			String voucherorgnumber = rptGetOrgMap.get(rptAllUrlKey) == null ? "null"
					: rptGetOrgMap.get(rptAllUrlKey).split("_")[1] ;	// 获取报告核算组织
			String voucherorgname = rptGetOrgMap.get(rptAllUrlKey) == null ? "null"
					: rptGetOrgMap.get(rptAllUrlKey).split("_")[0];
			String reporttype = rptGetNameMap.get(rptAllUrlKey) == null ? "null" : rptGetNameMap.get(rptAllUrlKey);
			// 根据报告财政年度，期间重新生成报告期间
			String period = bulidRptPeriod(bcmfyName, bcmperiodName);

			Element data = JDomB9Utils.addChildAndName(datalist, "data");
			JDomB9Utils.addChildAndName(data, "id", "rpt_" + rptAllUrlKey.split("_")[2]);
			JDomB9Utils.addChildAndName(data, "billid", rptAllUrlKey.split("_")[2]);
			JDomB9Utils.addChildAndName(data, "voucherorgnumber", voucherorgnumber);
			JDomB9Utils.addChildAndName(data, "voucherorgname", voucherorgname);
			JDomB9Utils.addChildAndName(data, "reporttype", reporttype);
			JDomB9Utils.addChildAndName(data, "period", period);
			// year is the first four characters of bcmfyName, so bcmfyName must have at least four
			// characters; barcode is a fixed 001.
			JDomB9Utils.addChildAndName(data, "year", bcmfyName.substring(0, 4));
			JDomB9Utils.addChildAndName(data, "barcode", "001");

			Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
			Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");

			JDomB9Utils.addChildAndName(urlFile, "name", rptAllUrlKey + type);
			JDomB9Utils.addChildAndName(urlFile, "srcname", "ARpt_" + voucherorgnumber + "_" + period + "_" + reporttype + type);
			List<kd.fi.aef.logic.model.Attach> attaches = rptAttachMap.get(rptAllUrlKey);
			if (attaches != null) {
				for (kd.fi.aef.logic.model.Attach attachfile : attaches) {
					Element attach = filelist.addElement("file");
					JDomB9Utils.addChildAndName(attach, "name", rptAllUrlKey + "_" + attachfile.getFileName());
					JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
				}
			}
		}

		return toBase64Str(document);

	}

	/**
	 * 
	 * @return 获取当前的文件上传时间的字符串(yyyy-MM格式)
	 */
	private static String getTimeStr() {
		// Month precision only, e.g. 2020-03, so the header time carries no day or clock time; a
		// new formatter per call keeps SimpleDateFormat, which is not thread-safe, out of shared
		// state.
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
		return simpleDateFormat.format(date);
	}

	/**
	 * 
	 * @return 获取当前的文件上传时间的字符串(yyyy-MM-dd HH:mm:ss格式)
	 */
	private static String getLongTimeStr() {
		// Full timestamp, e.g. 2020-03-15 09:30:00, used by the receipt and report builders.
		Date date = new Date();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simpleDateFormat.format(date);
	}

	/**
	 * 
	 * @return 获取当前的文件上传的产品名的国际化语言(多语言)（苍穹）
	 */
	private static String getSysName() {
		// The creator name is a localized resource string loaded through ResManager under key
		// CreateXmlUtil_0.
		return ResManager.loadKDString("苍穹", "CreateXmlUtil_0", "fi-aef-common", new Object[0]);
	}

	/**
	 * 
	 * @param document 文件
	 * @return 转化成base64str
	 */
	private static String toBase64Str(Document document) {
		ByteArrayOutputStream byteOut = null;
		XMLWriter xmlWriter = null;
		try {
			byteOut = new ByteArrayOutputStream();
			// XMLWriter uses its default output format and writes the whole document into the
			// in-memory buffer.
			xmlWriter = new XMLWriter(byteOut);
			xmlWriter.write(document);
			// Uses the standard Base64 alphabet with padding and no line breaks, so the result is
			// a single line.
			return Base64.getEncoder().encodeToString(byteOut.toByteArray());
		} catch (IOException e) {
			// An IOException during writing becomes a KDBizException with a localized message.
			throw new KDBizException(ResManager.loadKDString("Documen转化为byte[]失败。", "CreateXmlUtil_1", "fi-aef-common", new Object[0]));
		} finally {
			// Both closes are attempted independently and their failures are only logged, so the
			// caller sees either the Base64 result or the business exception from the try block.
			if (byteOut != null) {
				try {
					byteOut.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			if (xmlWriter != null) {
				try {
					xmlWriter.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
	}

	/**
	 * 处理期间，例如：202001转为2020-01
	 * 
	 * @param periodNumber 期间字段
	 * @return 2020-01格式的期间字段
	 */
	@SuppressWarnings("deprecation")
	public static String dealPeriodNumber(String periodNumber) {
		// Null, empty or shorter-than-six inputs come back unchanged, e.g. 2020 stays 2020; longer
		// inputs keep only the first six characters, e.g. 20200105 becomes 2020-01.
		if (StringUtils.isEmpty(periodNumber) || periodNumber.length() < 6) {
			return periodNumber;
		}
		return periodNumber.substring(0, 4) + "-" + periodNumber.substring(4, 6);
	}

	/**
	 * 处理含调整期的期间，例如：2020T01转为2020-T01，其余按普通期间处理
	 * 
	 * @param periodNumber 期间字段
	 * @return 处理后的期间字段
	 */
	@SuppressWarnings("deprecation")
	public static String dealAdjustmentPeriodNumber(String periodNumber) {
		// 调整期期间处理
		if (StringUtils.isEmpty(periodNumber) || periodNumber.length() < 7 || !periodNumber.contains("T")) {
			// 没有含调整期的期间，和普通期间处理一样
			periodNumber = dealPeriodNumber(periodNumber);
		} else {
			// 含有调整期的期间，年份后接第5至7位
			periodNumber = periodNumber.substring(0, 4) + "-" + periodNumber.substring(4, 7);
		}
		// Traced examples: 2020T01 has seven characters and contains T, so it becomes 2020-T01;
		// 202001 has no T and becomes 2020-01; with seven or more characters and a T, only
		// positions five to seven follow the year.
		return periodNumber;
	}

	/**
	 * 生成电子对账单xml的base64str
	 */
	@SuppressWarnings("deprecation")
	public static String createElecXml(DataSet rows, Map<Long, String> invoiceUrlMap,  String billName,
			Map<Long, List<Attach>> refAttachMap, String billType, Map<Long, List<DynamicObject>>  entryRows, String flag) {

		// Each row becomes one data element whose header totals come from getDecimalValue over
		// that row's entries, followed by one journal line per entry.
		Document document = DocumentHelper.createDocument();
		Element docinfo = document.addElement("docinfo");

		Element header = JDomB9Utils.addChildAndName(docinfo, "header");
		JDomB9Utils.addChildAndName(header, "doctype", "elecstatement");
		JDomB9Utils.addChildAndName(header, "creater", getSysName());
		JDomB9Utils.addChildAndName(header, "time", getTimeStr());
		JDomB9Utils.addChildAndName(header, "rearchflag", flag);
		JDomB9Utils.addChildAndName(header, "desc", billName);

		Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

		for(Row row : rows) {
			Long billId = row.getLong("id");
			// entryRows must hold a list for every row id, since the list is iterated and its size
			// is read.
			List<DynamicObject> entrys = entryRows.get(billId);
			Set<String> tradetypeSet = new HashSet<>(2);
			BigDecimal debitBigDecimal = BigDecimal.ZERO;
			BigDecimal creditBigDecimal = BigDecimal.ZERO;
			int debitnum = 0;
			int creditnum = 0;
			// Only tradetypeSet and the returned map carry results: the four number arguments are
			// passed by value, stay at zero in this method and serve only as starting values.
			Map<String,String> returnMap = getDecimalValue(debitBigDecimal, creditBigDecimal, debitnum, creditnum, entrys, tradetypeSet);
			String tradetypeString = ResManager.loadKDString("全部", "FPYXmlUtils_4", "fi-aef-common", new Object[0]);

			// 交易类型唯一时：0为借，其余为贷
			if (tradetypeSet.size() == 1) {

				// A single distinct trade type decides the label: 0 gives the debit label and
				// anything else the credit label, while several types keep the all label.
				if("0".equals(tradetypeSet.iterator().next())) {
					tradetypeString =  ResManager.loadKDString("借", "FPYXmlUtils_5", "fi-aef-common", new Object[0]);
				} else {
					tradetypeString =  ResManager.loadKDString("贷", "FPYXmlUtils_6", "fi-aef-common", new Object[0]);
				}
			}
			Element data = JDomB9Utils.addChildAndName(datalist, "data");
			JDomB9Utils.addChildAndName(data, "billid", row.getString("id"));
			// accountdate and period both come from the period date in short form and are blank
			// when it is missing.
			JDomB9Utils.addChildAndName(data, "accountdate", row.getDate("period") == null ? "" : DateUtil.getShortStr(row.getDate("period")));
			JDomB9Utils.addChildAndName(data, "tradetype", tradetypeString);
			JDomB9Utils.addChildAndName(data, "period", row.getDate("period") == null ? "" : DateUtil.getShortStr(row.getDate("period")));
			JDomB9Utils.addChildAndName(data, "accountname", row.getString("accountname"));
			JDomB9Utils.addChildAndName(data, "accountno", row.getString("accountno"));
			JDomB9Utils.addChildAndName(data, "currency", row.getString("currency"));

			JDomB9Utils.addChildAndName(data, "debitamount", returnMap.get("debitamount"));
			JDomB9Utils.addChildAndName(data, "creditamount", returnMap.get("creditamount"));
			JDomB9Utils.addChildAndName(data, "debitnum", returnMap.get("debitnum"));
			JDomB9Utils.addChildAndName(data, "creditnum", returnMap.get("creditnum"));
			Element jlinelist = JDomB9Utils.addChildAndName(data, "jeline-list");
			if (entrys.size() > 0) {
				for (DynamicObject dyn : entrys) {
					Element jline = jlinelist.addElement("jeline");

					JDomB9Utils.addChildAndName(jline, "accounttime", dyn.getString("accounttime") == null ? "" : dyn.getString("accounttime"));
					// tradetypeString is reused per entry; the row-level tradetype was already
					// written above, so this does not change it.
					tradetypeString = dyn.getString("tradetype");
					JDomB9Utils.addChildAndName(jline, "tradetype", tradetypeString == null ? "" : tradetypeString);

					// Type 0 entries report their debit amount and all others their credit amount,
					// with 0 written when the chosen amount is missing.
					JDomB9Utils.addChildAndName(jline, "amount", "0".equals(tradetypeString) ?
							(dyn.getString("debitamount") == null ? "0" : dyn.getString("debitamount")) : (dyn.getString("creditamount") == null ? "0" : dyn.getString("creditamount")));
					JDomB9Utils.addChildAndName(jline, "accountbalance", dyn.getString("accountbalance") == null ? "0" : dyn.getString("accountbalance"));
					JDomB9Utils.addChildAndName(jline, "oppositeaccount", dyn.getString("oppositeaccount") == null ? "" : dyn.getString("oppositeaccount"));
					JDomB9Utils.addChildAndName(jline, "oppositename", dyn.getString("oppositename") == null ? "" : dyn.getString("oppositename"));
					JDomB9Utils.addChildAndName(jline, "abstract", dyn.getString("abstract") == null ? "" : dyn.getString("abstract"));
					JDomB9Utils.addChildAndName(jline, "voucherNum", dyn.getString("voucherNum") ==null ? "" : dyn.getString("voucherNum"));
					JDomB9Utils.addChildAndName(jline, "tradeid", dyn.getString("tradeid")  == null ? "" : dyn.getString("tradeid"));
				}
			}
			Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
			Element file = JDomB9Utils.addChildAndName(filelist, "file");
			String name = invoiceUrlMap.get(billId);
			// A missing or empty statement file name is written as an empty string, so the file
			// element always has text.
			if(StringUtils.isEmpty(name))
				name = "";
			JDomB9Utils.addChildAndName(file, "name", name);
			JDomB9Utils.addChildAndName(file, "srcname", name);
			// 把单据关联的附件也上传
			List<Attach> attaches = refAttachMap.get(billId);
			if (attaches != null) {
				for (Attach attachfile : attaches) {
					Element attach = filelist.addElement("file");
					// Attachment names here are billId_filename, without the file size.
					JDomB9Utils.addChildAndName(attach, "name", billId+"_"+attachfile.getFileName());
					JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
				}
			}
		}
		return toBase64Str(document);
	}

	/**
	 * 根据财政年度、期间生成yyyy-MM格式的期间
	 */
	public static String bulidRptPeriod(String bcmfyName, String bcmperiodName){
		String period = "";
		// bcmperiodName must be non-null, since matches is called on it first; a name already in
		// yyyy-MM form, e.g. 2020-03, is returned as is.
		if(bcmperiodName.matches("\\d{4}-\\d{2}")){
			period=bcmperiodName;
		}else if(!StringUtils.isEmpty(bcmfyName)&&!StringUtils.isEmpty(bcmperiodName)){
			String periodString="";
			if(bcmperiodName.length()==2){
				periodString= "0" + bcmperiodName.substring(0,bcmperiodName.length()-1);
			} else{
				periodString = bcmperiodName.substring(0,bcmperiodName.length()-1);
			}
			period = bcmfyName.substring(0,bcmfyName.length()-1) + "-" + periodString;
		}
		// Returns an empty string when the year or period name is empty and the period was not
		// already in yyyy-MM form.
		return period;
	}

	/**
	 * 获取金额等参数
	 */
	private static Map<String,String> getDecimalValue(BigDecimal debitBigDecimal, BigDecimal creditBigDecimal, int debitnum, int creditnum,List<DynamicObject> entrys,
			Set<String> tradetypeSet) {
		// Sums debit and credit amounts over all entries, treating missing amounts as zero, and
		// counts type 0 entries as debits and every other type, null included, as credits. For
		// example, entries (0, debit 100) and (1, credit 30.5) give debitamount 100, creditamount
		// 30.5, one of each count, and tradetypeSet {0, 1}.
		Map<String,String> returnMap = new HashMap<>(4);
		for (DynamicObject entry : entrys) {
			tradetypeSet.add(entry.getString("tradetype"));
			if ("0".equals(entry.getString("tradetype"))) {
				debitnum ++;
			}else {
				creditnum ++;
			}
			debitBigDecimal = debitBigDecimal.add((entry.getBigDecimal("debitamount" )== null ? BigDecimal.ZERO : entry.getBigDecimal("debitamount")));
			creditBigDecimal= creditBigDecimal.add((entry.getBigDecimal("creditamount" )== null ? BigDecimal.ZERO : entry.getBigDecimal("creditamount")));
		}

		// BigDecimal.toString keeps the scale of the summed values, e.g. adding 100.00 to zero
		// gives 100.00.
		returnMap.put("debitamount", debitBigDecimal.toString());
		returnMap.put("creditamount", creditBigDecimal.toString());
		returnMap.put("debitnum", String.valueOf(debitnum));
		returnMap.put("creditnum", String.valueOf(creditnum));
		return returnMap;
	}
}
