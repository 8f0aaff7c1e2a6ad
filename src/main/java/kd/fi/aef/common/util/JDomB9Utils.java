/*
 * Builds dom4j XML fragments for archive export: text or CDATA child elements, file lists,
 * referenced-bill lists and per-record data blocks. Every text-bearing element goes through the
 * three-argument addChildAndName, so the CDATA rule applies to all output. That rule uses a fixed
 * name list plus a comma-separated system parameter read once when the class loads. Callers pass
 * an existing parent such as a data-list, file-list or refbill-list node. The helpers append to it
 * in the iteration order of the given collections, so output order follows the maps, sets and data
 * sets passed in.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.fi.aef.entity.Attach;
import kd.fi.aef.entity.BillInfo;

import org.dom4j.Element;

public class JDomB9Utils {

	/**
	 * Element names whose text is always wrapped in CDATA rather than escaped text; merged with
	 * the configured names on every call.
	 */
	private static final List<String> CDATA_FIELD =
			Arrays.asList("postscript", "desc", "name", "srcname", "abstract", "accountdimensions", "costcenter");

	/**
	 * Read once at class load; when null or empty only the fixed list applies.
	 */
	private static final String cdataFieldStr = SysParamConfig.get("fi.aef.archive.cdatafield");

	public static Element addChildAndName(Element parent, String childElementName, String text) {
		// Rebuilt on every call, so the configured names and the fixed list are combined fresh
		// each time.
		List<String> cdataField = new ArrayList<>(10);
		if (StringUtils.isNotEmpty(cdataFieldStr)) {
			// Split on commas without trimming, so a value like "memo, remark" yields " remark",
			// which matches no element name.
			cdataField.addAll(Arrays.asList(cdataFieldStr.split(",")));
		}
		cdataField.addAll(CDATA_FIELD);
		Element child = parent.addElement(childElementName);
		// Exact, case-sensitive match against the new element's name.
		if (cdataField.contains(childElementName)) {
			child.addCDATA(text);
		} else {
			child.setText(text);
		}
		return child;

	}

	/**
	 * Creates an empty container element for the caller to fill.
	 */
	public static Element addChildAndName(Element parent, String childElementName) {
		Element child = parent.addElement(childElementName);
		return child;
	}

	public static void addFiles(Element filelist, String fileNodeName, List<Attach> attaches, String voucherId,
			String fileName) {
		// The main file entry is written first and always, even when there are no attachments; its
		// name and srcname are both fileName.
		Element mainfile = filelist.addElement(fileNodeName);
		addChildAndName(mainfile, "name", fileName);
		addChildAndName(mainfile, "srcname", fileName);
		if (attaches == null || attaches.isEmpty()) {
			return;
		}
		for (Attach attach : attaches) {
			String name = attach.getFileName();
			Element file = filelist.addElement(fileNodeName);
			// Stored name joins voucher id, size and file name, e.g. voucherId "123", size 2048,
			// "a.pdf" gives "123_2048_a.pdf"; srcname keeps the plain name.
			addChildAndName(file, "name", voucherId + "_" + attach.getFileSize() + "_" + name);
			addChildAndName(file, "srcname", name);
		}
	}

	public static void addChildAndNameForRefbills(Element refbilllist, String refbillNodeName,
			Map<String, Set<Long>> refBillMap, Set<String> refBillTypes) {
		if (refBillMap == null || refBillMap.isEmpty()) {
			return;
		}
		for (Map.Entry<String, Set<Long>> entry : refBillMap.entrySet()) {
			// A null refBillTypes filters out every type, so nothing is written.
			if (refBillTypes != null && refBillTypes.contains(entry.getKey())) {
				for (Long billid : entry.getValue()) {
					// Zero ids are skipped and produce no element.
					if (billid == 0L) {
						continue;
					}
					Element refbill = refbilllist.addElement(refbillNodeName);
					String billType = entry.getKey();
					// This type is written under the ap_invoice_ prefix, e.g. id 55 gives
					// "ap_invoice_55"; any other type gives its own number, e.g. "xx_bill_7".
					if ("ap_finapbill".equals(billType)) {
						addChildAndName(refbill, "billid", "ap_invoice_" + billid);
					} else {
						addChildAndName(refbill, "billid", billType + "_" + billid);
					}
					addChildAndName(refbill, "doctype", "srcVoucher");
				}
			}
		}
	}

	public static void addChildAndNameForRefbills(Element refbilllist, String refbillNodeName, List<BFRow> bfRows) {
		if (bfRows == null || bfRows.isEmpty()) {
			return;
		}
		for (BFRow bfRow : bfRows) {
			BFRowId tid = bfRow.getSId();
			Long mainTableId = tid.getMainTableId();
			// The source row's main table id is resolved to its entity number through the metadata
			// cache, once per row.
			TableDefine tableDefine = EntityMetadataCache.loadTableDefine(mainTableId);
			String billType = tableDefine.getEntityNumber();
			// Unlike the map-based overload, zero ids are not filtered here.
			Long billid = tid.getBillId();
			Element refbill = refbilllist.addElement(refbillNodeName);
			if ("ap_finapbill".equals(billType)) {
				addChildAndName(refbill, "billid", "ap_invoice_" + billid);
			} else {
				addChildAndName(refbill, "billid", billType + "_" + billid);
			}
			addChildAndName(refbill, "doctype", "srcVoucher");
		}
	}

	public static void addFaChildAndName(Element datalist, DataSet set, Map<Long, String> billFileNameMap,
			Map<Long, List<Attach>> attachMap, Set<Long> errIds) {
		// Configured XML field mapping for this entity; when it is empty the fixed element layout
		// further down is used instead.
		DynamicObjectCollection fileds = ArchiveUtil.getXmlfileds("fa_card_fin");
		String idField = ArchiveUtil.getFieldName("fa_card_fin", "id");
		String periodField = ArchiveUtil.getFieldName("fa_card_fin", "period");
		int i = 0;
		for (Row row : set) {
			// The counter advances before the error check, so skipped rows leave gaps: if the
			// second row is in errIds, the ids written are 1, 3, …
			i++;
			Long billId = row.getLong(idField);
			if (errIds != null && errIds.size() > 0 && errIds.contains(billId)) {
				continue;
			}
			Element data = addChildAndName(datalist, "data");
			addChildAndName(data, "id", i + "");
			if (fileds.size() > 0) {
				for (DynamicObject filed : fileds) {
					String xmlfiled = filed.getString("xmlfiled");
					String fieldnumber = filed.getString("fieldnumber");
					// The id mapping is tested first; the period mapping only applies when the XML
					// name is not the id field.
					if (xmlfiled.equals(idField)) {
						addChildAndName(data, idField, billId.toString());
					}else if(fieldnumber.equals(periodField)){
						// The period value comes from the xinghanperiodnumber column, not from the
						// configured field.
						addChildAndName(data, xmlfiled, row.getString("xinghanperiodnumber"));
					} else {
						addChildAndName(data, filed.getString("xmlfiled"), ArchiveUtil.getFieldValue(row, filed));
					}
				}
			} else {
				// Fixed layout: null column values become empty strings, except billid, period and
				// the org columns, which are passed through unchanged.
				addChildAndName(data, "billid", row.getString(idField));
				addChildAndName(data, "period", row.getString("xinghanperiodnumber"));
				addChildAndName(data, "voucherorgnumber", row.getString("orgnumber"));
				addChildAndName(data, "voucherorgname", row.getString("orgname"));
				addChildAndName(data, "assetcode",
						row.getString("assetcode") == null ? "" : row.getString("assetcode"));
				addChildAndName(data, "assetname",
						row.getString("assetname") == null ? "" : row.getString("assetname"));
				addChildAndName(data, "assettype",
						row.getString("assettype") == null ? "" : row.getString("assettype"));
				addChildAndName(data, "usedept",
						row.getString("usedept") == null ? "" : row.getString("usedept"));
				// A non-null start time is formatted through DateUtil.getTimeStr; a null one
				// becomes an empty string.
				addChildAndName(data, "usestarttime", row.getString("usestarttime") == null ? ""
						: DateUtil.getTimeStr(row.getDate("usestarttime")));
				addChildAndName(data, "depreciation",
						row.getString("depreciation") == null ? "" : row.getString("depreciation"));
				addChildAndName(data, "originalvalue",
						row.getString("originalvalue") == null ? "" : row.getString("originalvalue"));
				addChildAndName(data, "currency",
						row.getString("currency") == null ? "" : row.getString("currency"));
			}
			Element filelist = addChildAndName(data, "file-list");
			Element file = addChildAndName(filelist, "file");
			// Both maps must be non-null, since get is called on them directly; a bill with no
			// name entry gets null text.
			String fileName = billFileNameMap.get(billId);
			addChildAndName(file, "name", fileName);
			addChildAndName(file, "srcname", fileName);
			List<Attach> attaches = attachMap.get(billId);
			if (attaches != null) {
				for (Attach attachfile : attaches) {
					Element attach = filelist.addElement("file");
					// Attachment names here are billId_fileName with no size, e.g. 9 and "b.jpg"
					// give "9_b.jpg".
					addChildAndName(attach, "name", billId + "_" + attachfile.getFileName());
					addChildAndName(attach, "srcname", attachfile.getFileName());
				}
			}
		}
	}

	public static void addChildAndNameForRefbills(Element refbilllist, String refbill, Set<Long> ids) {
		for (Long billid : ids) {
			Element refbillNode = refbilllist.addElement(refbill);
			// The id is appended with no separator, e.g. 42 gives "gl_voucher42".
			addChildAndName(refbillNode, "billid", "gl_voucher" + billid);
			addChildAndName(refbillNode, "doctype", "voucher");
		}
	}

	/**
	 * 凭证增加凭证字和凭证号字段
	 */
	public static void addChildAndNameForRefbills(Element refbilllist, String refbill, Set<Long> ids,
			Map<Long, BillInfo> voucherInfoMap) {
		// voucherInfoMap must be non-null; an empty map falls back to the overload that writes
		// only billid and doctype.
		if (voucherInfoMap.isEmpty()) {
			addChildAndNameForRefbills(refbilllist, refbill, ids);
			return;
		}
		for (Long billid : ids) {
			Element refbillNode = refbilllist.addElement(refbill);
			// The billid text is the BillInfo's own bill id rather than the set element; ids
			// missing from the map get empty strings in every field.
			addChildAndName(refbillNode, "billid",
					voucherInfoMap.get(billid) == null ? "" : "" + voucherInfoMap.get(billid).getBillId());
			addChildAndName(refbillNode, "vouchernum",
					voucherInfoMap.get(billid) == null ? "" : voucherInfoMap.get(billid).getBillNo());
			// Empty when there is no BillInfo or no field map; otherwise the vouchertypename entry.
			addChildAndName(refbillNode, "vouchertype",
					voucherInfoMap.get(billid) == null ? ""
							: voucherInfoMap.get(billid).getFieldMap() == null ? ""
									: voucherInfoMap.get(billid).getFieldMap().get("vouchertypename"));
			addChildAndName(refbillNode, "doctype", "voucher");
		}
	}

	public static void addData(Element datalist, List<Map<String, String>> xmlList, boolean isSub) {
		int i = 0;
		// Each map becomes one data element; ids run 1, 2, 3… in list order.
		for (Map<String, String> map : xmlList) {
			i++;
			Element data = addChildAndName(datalist, "data");
			addChildAndName(data, "id", i + "");
			addChildAndName(data, "billid", map.get("billid"));
			addChildAndName(data, "period", map.get("period"));
			addChildAndName(data, "voucherorgnumber", map.get("voucherorgnumber"));
			addChildAndName(data, "voucherorgname", map.get("voucherorgname"));
			// Localized label loaded under key JDomB9Utils_1; the same for every record.
			addChildAndName(data, "currency",
					ResManager.loadKDString("所有币别", "JDomB9Utils_1", "fi-aef-common", new Object[0]));
			// For subject records subjno and subj sit directly under data and may carry null;
			// otherwise they are wrapped in jeline-list/jeline with nulls turned into empty
			// strings.
			if (isSub) {
				addChildAndName(data, "subjno", map.get("subjno"));
				addChildAndName(data, "subj", map.get("subj"));
			} else {
				Element jelinelist = addChildAndName(data, "jeline-list");
				Element jeline = addChildAndName(jelinelist, "jeline");
				addChildAndName(jeline, "subjno", map.get("subjno") == null ? "" : map.get("subjno"));
				addChildAndName(jeline, "subj", map.get("subj") == null ? "" : map.get("subj"));
			}
			Element filelist = addChildAndName(data, "file-list");
			Element file = addChildAndName(filelist, "file");
			// Exactly one file entry per record, taken from the file and filesrc keys.
			addChildAndName(file, "name", map.get("file"));
			addChildAndName(file, "srcname", map.get("filesrc"));
		}
	}

	public static void addDataMultFiles(Element datalist, List<Map<String, String>> xmlList, boolean isSub) {
        int i=0;
		for (Map<String, String> map : xmlList) {
			i++;
			Element data = addChildAndName(datalist, "data");
			addChildAndName(data, "id", i + "");
			addChildAndName(data, "billid", map.get("billid"));
			addChildAndName(data, "period", map.get("period"));
			addChildAndName(data, "voucherorgnumber", map.get("voucherorgnumber"));
			addChildAndName(data, "voucherorgname", map.get("voucherorgname"));
			addChildAndName(data, "currency",
					ResManager.loadKDString("所有币别", "JDomB9Utils_1", "fi-aef-common", new Object[0]));
			if (isSub) {
				addChildAndName(data, "subjno", map.get("subjno"));
				addChildAndName(data, "subj", map.get("subj"));
			} else {
				Element jelinelist = addChildAndName(data, "jeline-list");
				Element jeline = addChildAndName(jelinelist, "jeline");
				addChildAndName(jeline, "subjno", map.get("subjno") == null ? "" : map.get("subjno"));
				addChildAndName(jeline, "subj", map.get("subj") == null ? "" : map.get("subj"));
			}
			Element filelist = addChildAndName(data, "file-list");
			// Here file and filesrc hold JSON arrays of names, parsed into lists.
			List<String> fileNames = SerializationUtils.fromJsonString(map.get("file"), List.class);
			List<String>    fileSrcNames = SerializationUtils.fromJsonString(map.get("filesrc"), List.class);
            // Names and source names are paired by index; the loop length comes from fileNames, so
            // fileSrcNames must have at least as many entries.
            for (int j = 0; j < fileNames.size(); j++) {
				Element file = addChildAndName(filelist, "file");
				addChildAndName(file, "name", fileNames.get(j));
				addChildAndName(file, "srcname", fileSrcNames.get(j));
			}
		}
	}

	public static void addChildAndNameForBillMoreData(Element data, Map<String, Object> billMoreData) {
		// Starts the recursion at depth 0.
		addChildAndNameForBillMoreData(data, billMoreData, 0);
	}

	/**
	 * 获取支持业务表数据转化xml 层级不超过6级，超过6级的数据不输出
	 */
	private static void addChildAndNameForBillMoreData(Element data, Map<String, Object> billMoreData, int depth) {
		// Depths 0 to 5 are written, six levels in all. E.g. {"a":{"b":{"c":"x"}}} gives
		// <a><b><c>x</c></b></a>, with a at depth 0 and b at depth 1.
		if (depth < 0 || depth > 5) {
			return;
		}
		if (billMoreData == null || billMoreData.size() <= 0) {
			return;
		}

        // Child elements are added in the map's own iteration order.
        billMoreData.forEach((key, value) -> {
			// The fastjson checks come before List and Map because JSONArray implements List and
			// JSONObject implements Map. Inside these branches only nested JSONArray or JSONObject
			// values recurse, so plain Java Lists or Maps nested in JSON are dropped.
			if (value instanceof JSONArray) {
				// An array becomes a "<key>-list" element holding one "<key>" element per item.
				Element entryList = addChildAndName(data, key + "-list");
				JSONArray jsonArray = (JSONArray) value;
				jsonArray.forEach(item -> {
					Element entry = addChildAndName(entryList, key);
					// Items that are not JSONObjects still get an empty "<key>" element.
					if (item instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject) item;
						jsonObject.forEach((k, v) -> {
							if (v instanceof JSONArray || v instanceof JSONObject) {
								// A nested container is wrapped in a single-entry map so the
								// recursion writes it as a named child of the current entry, one
								// level deeper.
								Map<String, Object> next = ImmutableMap.of(k, v);
								addChildAndNameForBillMoreData(entry, next, depth + 1);
							} else if (v instanceof String) {
								addChildAndName(entry, k, (String) v);
							} else {
								// Null becomes the literal text "null"; numbers, booleans and
								// other non-String scalars are not written at all.
								if (v == null) {
									addChildAndName(entry, k, "null");
								}
							}
						});
					}
				});
			} else if (value instanceof JSONObject) {
				Element entry = addChildAndName(data, key);
				JSONObject jsonObject = (JSONObject) value;
				jsonObject.forEach((k, v) -> {
					if (v instanceof JSONArray || v instanceof JSONObject) {
						Map<String, Object> next = ImmutableMap.of(k, v);
						addChildAndNameForBillMoreData(entry, next, depth + 1);
					} else if (v instanceof String) {
						addChildAndName(entry, k, (String) v);
					} else {
						if (v == null) {
							addChildAndName(entry, k, "null");
						}
					}
				});
			} else if (value instanceof List) {
				// Same layout as the JSONArray branch, for plain Java lists.
				Element entryList = addChildAndName(data, key + "-list");
				List<?> list = (List<?>) value;
				list.forEach(item -> {
					Element entry = addChildAndName(entryList, key);
					if (item instanceof Map) {
						Map<String, Object> map = (Map<String, Object>) item;
						map.forEach((k, v) -> {
							// List and Map here also match JSONArray and JSONObject, so JSON
							// values nested in plain maps still recurse.
							if (v instanceof List || v instanceof Map) {
								Map<String, Object> next = ImmutableMap.of(k, v);
								addChildAndNameForBillMoreData(entry, next, depth + 1);
							} else if (v instanceof String) {
								addChildAndName(entry, k, (String) v);
							} else {
								if (v == null) {
									addChildAndName(entry, k, "null");
								}
							}
						});
					}
				});
			} else if (value instanceof Map) {
				Element entry = addChildAndName(data, key);
				Map<String, Object> map = (Map<String, Object>) value;
				map.forEach((k, v) -> {
					if (v instanceof List || v instanceof Map) {
						Map<String, Object> next = ImmutableMap.of(k, v);
						addChildAndNameForBillMoreData(entry, next, depth + 1);
					} else if (v instanceof String) {
						addChildAndName(entry, k, (String) v);
					} else {
						if (v == null) {
							addChildAndName(entry, k, "null");
						}
					}
				});
			} else if (value instanceof String) {
				// Top-level String values become direct children of data.
				addChildAndName(data, key, (String) value);
			} else {
				// Top-level null becomes "null"; other scalar types are skipped, as at the nested
				// levels.
				if (value == null) {
					addChildAndName(data, key, "null");
				}

			}
		});
	}

}
