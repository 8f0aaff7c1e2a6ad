/*
 * Archives bank electronic statement receipts for a batch of bills, or marks their earlier archive
 * records as reversed. prepareListData loads the bills, their attachments and the receipt JSON,
 * then handleEachRowForList runs once per bill. For each receipt, that step uploads every file URL
 * and an XBRL rendering of the receipt, and records them in maps keyed by bill id.
 * saveArchiveRecords then passes those maps into contextData, generates and uploads a description
 * file, and saves or reverses records. It also calls back the receipt status for the bill ids that
 * remain.
 */
package kd.fi.aef.logic.unit;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ContextUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.FpyOperateUtil;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.IDUtils;
import kd.fi.aef.logic.common.LogicUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * 销项电子回单(电子对账单)
 *
 */
public class ElecstatementWithVATinvoice extends AbstractArchiveLogicUnit {
	
	private static final Log logger = LogFactory.getLog(ElecstatementWithVATinvoice.class);
	
	/**
	 * Receipt JSON objects per bill id, as returned by ElecreceiptUtils.findReceiptJson.
	 */
	private Map<Long,List<JSONObject>> jsonMap = new HashMap<>(16);

	/**
	 * Map from bill id to every uploaded file descriptor for that
	 * bill (URL files and XBRL files). It is handed to the description-file step under
	 * "mainFileMap".
	 */
	private Map<Object,List<FileDesc>> mainFileMap = new HashMap<>(100);

	/**
	 * Map from bill id to that bill's XBRL descriptor. put overwrites, so a bill with
	 * several receipts keeps only the last one.
	 */
	private Map<Object,FileDesc> xbrlFileMap = new HashMap<>(100);

	
	@Override
	protected Map<String,Object> prePareMapData() {
		return new HashMap<>();
	}
	
	@Override
	protected List<?> prepareListData(){
		List<Bill> list = DataProviderFactory.getCurrentDataProvider().getBillData(context);
		contextData.getCommonBillOutputData().setBillList(list);
		context.setNeedArchiveIds(new HashSet<>(context.getIds()));
		// Attachments are loaded eagerly here, but getAttachments reloads them if attachMap is
		// still null.
		attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(),context.getIds(),context.getAttachtabJson());
		contextData.getCommonBillOutputData().setAttachMap(attachMap);
		Map<String,DynamicObject> receiptPlgins = getTypeWithReceipt();
		// The receipt lookup is limited to bill types from aef_billconfig rows whose isinvoice
		// flag is not "1".
		jsonMap = ElecreceiptUtils.findReceiptJson(context.getBillType(), context.getIds(),receiptPlgins,context.getPageId());
		return  list;
	}
	
	@Override
	protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
		if(attachMap==null){
			attachMap = DataProviderFactory.getCurrentDataProvider().getIdAndAttacheFiles(context.getBillType(),context.getIds(),context.getAttachtabJson());
		}
		// A bill id that is missing from attachMap yields null, not an empty list.
		if(result!=null && attachMap!=null)
		return attachMap.get(result.getCurrenKey());
		return new ArrayList<>();
	}
	
	/**
	 * 获取流程控件的附件
	 */
	@Override
	protected List<Attach> getProcessAttachments(RowResult result, ArchiveContext context) {
		if (result != null && result.getCurrenKey() != null) {
			List<Attach> processAttaches = DataProviderFactory.getCurrentDataProvider().getIdAndProcessAttacheFiles(context.getBillType(), (Long) result.getCurrenKey());
			if (processAttaches != null && processAttaches.size() > 0) {
				if(attachMap == null) attachMap = new HashMap<>();
				// Process attachments are merged into attachMap under the bill id, so later
				// readers of attachMap see them as well. This assumes the row key is a Long.
				attachMap.computeIfAbsent((Long)result.getCurrenKey(), value -> new ArrayList<>()).addAll(processAttaches);
				return processAttaches;
			}
		}
		return new ArrayList<>();
	}
	
	@Override
	protected RowResult handleEachRowForMap(Object key, Object value) {
		return null;
	};

	@Override
	protected RowResult handleEachRowForList(Object row) {
		RowResult result = new RowResult();
		if(!(row instanceof Bill)) {
			throw new KDBizException(ResManager.loadKDString("不匹配的调用","ArchiveCommonBillLogicUnit_0","fi-aef-common",new Object[0]));
		}
		Bill bill = (Bill) row;
		Object billId = bill.getBillId();
		result.setCurrenKey(billId);
		String orgNo = bill.getOrgNo();
		String orgName = bill.getOrgName();
		String dateStr = "";
		dateStr = DateUtil.getShortStr(bill.getDate());
		// For a reversal only the upload item header is needed, with business type 20 and the
		// batch code. No files are uploaded and no archive object is set.
		if("2".equals(context.getIsReverse())) {//冲销，只需要指定文件译名即可
			fileUploadItem = new FileUploadItem(context.getArchivesCode(),orgNo,orgName,dateStr,context.getBatchcode(),20,null,null);
			return result;
		}
		// Bills without receipt JSON get no uploads and no archive object, only the key.
		List<JSONObject> jsons = jsonMap.get(billId);
		if(jsons!=null && jsons.size()>0){
			for (JSONObject json : jsons) {
				String allurl = json.getString("url");
				LogUtil.printLog(logger,ResManager.loadKDString("bkrs:{}, allurl{}","ElecstatementWithVATinvoice_0","fi-aef-common",new Object[0]),billId,allurl);
				// Only "1" (archive) uploads files. Any other non-"2" value skips the loop body
				// but still builds the archive record below.
				if("1".equals(context.getIsReverse())) {
					//主附件的逻辑
					fileUploadItem = new FileUploadItem(context.getArchivesCode(),orgNo,orgName,dateStr,context.getBatchcode(),20,null,null);
					if(StringUtils.isNotBlank(allurl)){
						// One receipt may carry several URLs joined by ";". For example,
						// "a.pdf;b.ofd" gives two uploads.
						List<String> urls=Arrays.asList(allurl.split(";"));
						for (String tempurl : urls) {
							FileDesc fileDesc= new FileDesc(ElecreceiptUtils.getFileName(tempurl));
							// The extension is the text after the last dot. For example,
							// ".../r.pdf" gives "pdf", and a URL with no dot yields the whole URL.
							fileDesc.setExt(tempurl.split("\\.")[tempurl.split("\\.").length-1]);
							try {
								setAttachmentsRelatedInfo(fileUploadItem,tempurl,fileDesc);
							} catch (IOException e) {
								throw new KDBizException(
										String.format(ResManager.loadKDString("%1$s获取电子对账单文件失败，原因为“%2$s”。",
												"ElecstatementWithVATinvoice_1", "fi-aef-common",
												new Object[0]), billName,
												ExceptionUtils.getExceptionStackTraceMessage(e)));
							}
							fileUploadItem.setBillType(context.getBillType());
							fileUploadItem.setBillId((Long)billId);
							fileUploadItem.setFileName(ElecreceiptUtils.getFileName(tempurl));
							uploadFile(fileUploadItem,billName,getClass().getName(),false);
							mainFileMap.computeIfAbsent(billId, value -> new ArrayList<>()).add(fileDesc);
							// billFileMap keeps only the last URL file per bill, because put
							// overwrites earlier entries.
							billFileMap.put(billId,fileDesc);
						}
					}
					//xbrl文件
					byte[] xbrlData = FileUtils.json2Xbrl(json.toJSONString(), "bkrs");
					fileUploadItem.setFilebase64(LogicUtils.toBase64(xbrlData));
					fileUploadItem.setFileName(billId+"_"+ContextUtil.createXBRLFilename("bkrs", json));
					fileUploadItem.setBusinessType(20);
					fileUploadItem.setFileMD5(FpyOperateUtil.fileMD5(xbrlData));
					fileUploadItem.setFileBytes(xbrlData);
					fileUploadItem.setFilePath(null);
					uploadFile(fileUploadItem,billName,getClass().getName(),false);
					// These keys are added after the XBRL bytes were built, so they are not part
					// of the uploaded data. They are present when the descriptor name below is
					// computed.
					json.put("org",bill.getOrgId());
					json.put("sourcebillno",bill.getBillNo());
					json.put("tickettype","bkrs");
					json.put("billid",billId);
					FileDesc fileDesc = new FileDesc(billId+"_"+ContextUtil.createXBRLFilename("bkrs", json),null, ".xml",null);
					fileDesc.setFilesize(xbrlData.length);
					fileDesc.setMd5(FpyOperateUtil.fileMD5(xbrlData));
					mainFileMap.computeIfAbsent(billId, value -> new ArrayList<>()).add(fileDesc);
					xbrlFileMap.put(billId,fileDesc);
				}
			}
			// One archive record with status "1" is built per bill that has receipts, however many
			// receipts it has.
			DynamicObject temp = ArchiveRecordUtils.getArhieveRecordDynamicObject(context.getBillType(), context.getApplicationId(), context.getSchemeId(), bill,userId,currentDate,context.getUploadWay(),"1",null,bill.getDate(),null, context.getBatchcode());
			result.setArchiveObject(temp);
		}
		return result;
	}
	
	@Override
	protected void saveArchiveRecords(ArchiveContext context){
		// With nothing left to archive the method returns early, so no description file, save or
		// status callback happens.
		if(context.getNeedArchiveIds().size()==0) {
			context.setNeedArchiveIds(new HashSet<>());
			return;
		}
		KDBizException kdBizException = null;
		try {
			// 构造contextData数据
			contextData.setOtherData(new HashMap<>());
			contextData.getOtherData().put("flag", LogicUtils.getFlag(context.getIsReverse()));
			contextData.getOtherData().put("mainFileMap",mainFileMap);
			contextData.getOtherData().put("xbrlFileMap",xbrlFileMap);
			contextData.getCommonBillOutputData().setBillFileMap(billFileMap);
			Map<String, Object> imageMap = DataProviderFactory.getCurrentDataProvider().getImageNumberMap(context.getBillType(), IDUtils.convertIDFromLong(context.getIds()));
			contextData.getCommonBillOutputData().setImageMap(imageMap);
			contextData.getCommonBillOutputData().setFileUploadItem(fileUploadItem);
			// The description file is built from contextData, so the maps and the image and upload
			// data must be placed there first.
			fileUploadItem = getDocumentServerHandler().generateDescriptFile(context, contextData, DescriptType.ELEC_DATA);
			if (fileUploadItem != null) {
				uploadFile(fileUploadItem,billName,getClass().getName(),true);
			}
		}catch (KDBizException e){
			failSubTaskEntry();
			// Without error arguments the failure aborts the save. With error arguments, each
			// argument is a map naming a failed bill. Those bills are dropped and the rest are
			// still saved.
			if(e.getArgs().length <= 0){//没有 错误码，直接抛出去方向返回错误信息。
				throw e;
			}else{//档案异常，不能中止。只需要将 正确的标志回写。
				kdBizException = e;
				// 去除 错误的记录，防止后面校验不通过。
				Object[] errorMaps = e.getArgs();
				// Each error map must hold "errorId" as a numeric string. For example, "123"
				// removes bill 123 from the ids to archive.
				Set<Long> errorIds = Arrays.stream(errorMaps).map(errorMap -> Long.valueOf(((Map) errorMap).get("errorId").toString())).collect(Collectors.toSet());//NOSONAR
				context.getNeedArchiveIds().removeAll(errorIds);
				Set<String> errorBillidOrUniquekeys = Arrays.stream(errorMaps).map(errorMap -> ((Map) errorMap).get("errorBillidOrUniquekey").toString()).collect(Collectors.toSet());//NOSONAR
				// 冲销 去除 错误的冲销记录
				Map<String,Long> billidOrUniquekeys =  context.getReverseBillidOrUniquekeys().entrySet().stream().filter(entry ->!errorBillidOrUniquekeys.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue));//NOSONAR
				context.setReverseBillidOrUniquekeys(billidOrUniquekeys);
			}
		}catch (Exception e) {
			failSubTaskEntry();
			logger.error(e);
			throw e;
		}
		String className = getClass().getName();
		noticeArchive(fileUploadItem);
		// "1" saves new records plus file paths to aef_acelre. Any other value marks the remaining
		// ids as reversed, with the context's reason and batch code.
		if ("1".equals(context.getIsReverse())) {
			SaveArchiveUtils.saveDynamicObjects(className, contextData.getArchiveObjects(), billName, context.getNeedArchiveIds(), context.getBillType(), "aef_acelre");
			saveFilePath();
		} else {
			// 更新档案管理，冲销
			ReversalUtils.updateRecordToReserve(className, context.getNeedArchiveIds(), context.getBillType(), this.context.getReverseReason(), context.getBatchcode(), "aef_acelre");
		}
		callBackStatus(context);
		// A partial failure is rethrown only after the successful bills are saved and their status
		// is called back.
		if(kdBizException != null) throw kdBizException;
	}
	
	private Map<String,DynamicObject> getTypeWithReceipt() {
		Map<String,DynamicObject> returnMap = new HashMap<>(16);
		QFilter qFilter = new QFilter("isinvoice", "!=", "1");
		// If several config rows share a billtype, the last one read wins.
		DynamicObjectCollection dyns = QueryServiceHelper.query("aef_billconfig", "billtype,servicename,appid",new QFilter[]{qFilter});
		for (DynamicObject billConfig : dyns) {
			returnMap.put(billConfig.getString("billtype"), billConfig);
		}
		return returnMap;
	}
	
	private void callBackStatus(ArchiveContext context) {
		// The callback flag is true only for archiving ("1"). Reversal sends false.
		boolean isarchive = "1".equals(context.getIsReverse());
		Set<Long> billIds = new HashSet<>(context.getNeedArchiveIds());
		// An empty id set skips the callback entirely.
		if(billIds.size()>0)
		ElecreceiptUtils.callBackStatus(billIds,isarchive);
	}

}
