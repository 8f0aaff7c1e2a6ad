/*
 * Archives fixed-asset card bills. prepareListData loads the bills, their attachments and extra
 * bill data into the shared facard output data, and marks every requested id as needing archiving.
 * handleEachRowForList then handles each bill: it records file names, picks a print template,
 * uploads the printed PDF and builds an archive record, or it logs an error and drops the id. The
 * attachment getters read facardattachMap by the row's key. saveArchiveRecords runs last: it saves
 * error logs, generates and uploads a descriptive file from the fields gathered across rows, then
 * saves or reverses the records of the surviving ids.
 */
package kd.fi.aef.logic.unit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.entity.ArchiveErrorLogInfo;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.common.ArchiveRecordUtils;
import kd.fi.aef.logic.common.ReversalUtils;
import kd.fi.aef.logic.common.SaveArchiveUtils;
import kd.fi.aef.logic.datainput.DataProviderFactory;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.fi.aef.logic.model.FileUploadItem;

public class ArchiveFacardfinLogicUnit extends AbstractArchiveLogicUnit {

	private static final Log logger = LogFactory.getLog(ArchiveFacardfinLogicUnit.class);
	/** * 摘要 */
	private String desc = null;
	/** * 业务描述文件 */
	private String xmlFileName = null;
	/** * 附件集合 */
	protected Map<Object, List<Attach>> facardattachMap;

	/**
	 * Supplies no map data, so the bills come only from prepareListData.
	 */
	@Override
	protected Map<String, Object> prePareMapData() {
		return new HashMap<>();
	}

	@Override
	protected List<?> prepareListData() {
		List<Bill> list = DataProviderFactory.getCurrentDataProvider().getFacardBillData(context);
		contextData.getFacardOutputData().setBillList(list);
		// facardattachMap is filled here so that getAttachments finds it non-null and skips its
		// own lazy query.
		facardattachMap = new HashMap<>();
		facardattachMap.putAll(DataProviderFactory.getCurrentDataProvider()
				.getIdAndAttacheFiles(context.getBillType(), context.getIds(), null));
		contextData.getFacardOutputData().setAttachMap(facardattachMap);
		contextData.getFacardOutputData().setErrIds(new HashSet<>());
		// Bill ids are parsed as longs into a set, so duplicates collapse and a non-numeric id
		// throws NumberFormatException; the set is passed keyed by the single bill type.
		Map<Long, Map<String, Object>> billMoreDataMap = ElecreceiptUtils
				.findBillMoreData(
						Collections.singletonMap(context.getBillType(),
								list.stream()
										.mapToLong(b -> Long.parseLong(b.getBillId().toString())).boxed()
										.collect(Collectors.toSet())));
		contextData.getFacardOutputData().setBillMoreDataMap(billMoreDataMap);
		// A copy of the requested ids, so that dropping failed bills never alters
		// context.getIds(); saveArchiveRecords archives only what is left here.
		context.setNeedArchiveIds(new HashSet<>(context.getIds()));
		return list;
	}

	@Override
	protected RowResult handleEachRowForMap(Object key, Object value) {
		return null;
	}

	@Override
	protected RowResult handleEachRowForList(Object row) {
		RowResult result = new RowResult();
		// Only Bill rows are accepted; any other row type stops the run with a business exception.
		if (!(row instanceof Bill)) {
			throw new KDBizException(ResManager.loadKDString("不匹配的调用","ArchiveCommonBillLogicUnit_0", "fi-aef-common"));
		}
		Bill bill = (Bill) row;
		Object billId = bill.getBillId();
		result.setCurrenKey(billId);
		// desc is built only from the first bill handled (org name + book name + period number
		// joined with no separator), and every later bill reuses it.
		if(StringUtils.isEmpty(this.desc)) {
			desc = String.format(ResManager.loadKDString("%s固定资产卡片","ArchiveFacardfinLogicUnit_0", "fi-aef-common"),bill.getOrgName() + bill.getBookName() + bill.getPeriodNumber());	
		}
		String accountBookNo = bill.getBookNumber();
		String accountBookName = bill.getBookName();
		String institutionIssuesNo = bill.getInstitutionIssuesNo();
		String institutionIssuesName = bill.getInstitutionIssuesName();
		String period = CreateXmlUtil.dealPeriodNumber(bill.getPeriodNumber());
		// Set once per batch: bill type, book number and the normalized period, each followed by
		// "_", for example "<billType>_B01_<period>_".
		if(StringUtils.isEmpty(this.xmlFileName)) {
			xmlFileName = context.getBillType() + "_" + accountBookNo +"_"+period+"_";
		}
		// Stored PDF name is "<billType>_<billId>.pdf", for example id 100 gives
		// "<billType>_100.pdf".
		String fileName = context.getBillType() + "_" + billId + ".pdf";
		FileDesc fileDesc = new FileDesc(fileName, null,"pdf", null);
		String facardfinbillName=ResManager.loadKDString("固定资产卡片","ArchiveFacardfinLogicUnit_3", "fi-aef-common");
		String fileSrcName = billId+"_"+period +"_"+ facardfinbillName +"_"+bill.getOrgNo()+"_"+bill.getBillNo()+"_"+  institutionIssuesName + ".pdf";
		FileDesc fileSrcDesc = new FileDesc(fileSrcName, null,"pdf", null);
		// billFileMap is keyed two ways: the stored name maps to the display-name descriptor and
		// the bill id maps to the stored-name descriptor. Both entries are written before the
		// reverse check, so reversed bills are included too.
		billFileMap.put(fileName, fileSrcDesc);
		billFileMap.put(billId, fileDesc);
		// When isReverse is "2", nothing is printed or uploaded: only an upload item with a null
		// URL is kept, and the result carries no archive object.
		if("2".equals(context.getIsReverse())) {
			fileUploadItem = new FileUploadItem(context.getArchivesCode(), accountBookNo, accountBookName, period,
					context.getBatchcode(), 7, fileName, null, institutionIssuesNo, institutionIssuesName);
			return result;
		}
		String pdfUrl = null;
		List<Object> pks = new ArrayList<>(2);
		pks.add(billId);
		try {
			// Template choice: the scheme-wide printId comes first, then the bill's own entry in
			// billIdAndPrintIdMap, otherwise the bill fails.
			if(StringUtils.isNotBlank(printId)) {
				pdfUrl = FileUtils.getPrintUrl(context.getPageId(), context.getBillType(), printId, pks, "billForm", context.getPrintType());
			} else {
				if(StringUtils.isNotBlank(billIdAndPrintIdMap.get(billId))) {
					PrintIdandType printIdandType = billIdAndPrintIdMap.get(billId);
					pdfUrl = FileUtils.getPrintUrl(context.getPageId(), context.getBillType(), printIdandType.getPrintId(), pks, "billForm", printIdandType.getPrintType());				
				}else {
					// A failed bill is removed from needArchiveIds and added to errIds, so it is
					// neither saved nor described. Its error log is queued in errDyns and written
					// in saveArchiveRecords, and needHandle=false marks the row for skipping.
					context.getNeedArchiveIds().remove(billId);
					contextData.getFacardOutputData().getErrIds().add(billId);
					String errorMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s 找不到适用的打印模板。", "ArchiveFacardfinLogicUnit_1", "fi-aef-common"), context.getBillType(), bill.getBillNo());
					ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
					errorLogInfo.setBillType(context.getBillType()).setBillNo(bill.getBillNo())
							.setBillId(Long.parseLong(billId.toString())).setSchemeId(context.getSchemeId())
							.setFilingPeriod(bill.getPeriodId()).setOrgId(bill.getOrgId()).setType(context.getIsReverse())
							.setTraceid(RequestContext.get().getTraceId()).setErrorInfo(errorMsg).setBatchCode(context.getBatchcode());
					errDyns.add(errorLogInfo.toDynamicObject());
					logger.error(errorMsg);
					result.setNeedHandle(false);
					return result;
				}
			}
			fileUploadItem = this.buildPrintFileUploadItem(context.getArchivesCode(), accountBookNo, accountBookName,
					period, context.getBatchcode(), 7, fileName, pdfUrl, fileDesc, institutionIssuesNo,
					institutionIssuesName);
		} catch (Exception e) {
			context.getNeedArchiveIds().remove(billId);
			contextData.getFacardOutputData().getErrIds().add(billId);
			String errorMsg = String.format(ResManager.loadKDString("单据：%1$s，%2$s 套打文件上传失败，异常“%3$s”。", "ArchiveFacardfinLogicUnit_2", "fi-aef-common"),
					context.getBillType(), billId, e);
			ArchiveErrorLogInfo errorLogInfo = new ArchiveErrorLogInfo();
			errorLogInfo.setBillType(context.getBillType()).setBillNo(bill.getBillNo())
					.setBillId(Long.parseLong(billId.toString())).setSchemeId(context.getSchemeId())
					.setFilingPeriod(bill.getPeriodId()).setOrgId(bill.getOrgId()).setType(context.getIsReverse())
					.setTraceid(RequestContext.get().getTraceId()).setErrorInfo(errorMsg).setBatchCode(context.getBatchcode());
			errDyns.add(errorLogInfo.toDynamicObject());
			logger.error(this.billName, ExceptionUtils.getExceptionStackTraceMessage(e));
			result.setNeedHandle(false);
			return result;
		}
		fileUploadItem.setBillType(context.getBillType());
		// The cast requires the bill id to be a Long.
		fileUploadItem.setBillId((Long) billId);
		// Uploads the bill PDF with the flag FALSE, while the descriptive file in
		// saveArchiveRecords is uploaded with TRUE.
		uploadFile(fileUploadItem, billName, this.getClass().getName(), Boolean.FALSE);
		// The archive record is only returned through the result here; the records gathered in
		// contextData are saved in saveArchiveRecords.
		DynamicObject temp = ArchiveRecordUtils.getArhieveRecordDynamicObject(context.getBillType(),
				context.getApplicationId(), context.getSchemeId(), bill, userId, currentDate, context.getUploadWay()
				, "1", null, bill.getDate(), null, context.getBatchcode());
		result.setArchiveObject(temp);
		return result;
	}

	@Override
	protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
		// Loads the attachments lazily if prepareListData has not run yet.
		if (facardattachMap == null) {
			facardattachMap = new HashMap<>();
			facardattachMap.putAll(DataProviderFactory.getCurrentDataProvider()
					.getIdAndAttacheFiles(context.getBillType(), context.getIds(), null));
			contextData.getFacardOutputData().setAttachMap(facardattachMap);
		}
		if (result != null && facardattachMap != null) {
			// Returns whatever the map holds for the bill id, which can be null when the bill has
			// no attachment entry.
			return facardattachMap.get(result.getCurrenKey());
		} else {
			return new ArrayList<>();
		}
	}

	@Override
	protected List<Attach> getProcessAttachments(RowResult result, ArchiveContext context) {
		// Queries the process attachments per bill and merges them into facardattachMap under the
		// Long id, so the shared attach map also holds them; with none found, it returns an empty
		// list.
		if (result != null && result.getCurrenKey() != null) {
			List<Attach> processAttaches = DataProviderFactory.getCurrentDataProvider()
					.getIdAndProcessAttacheFiles(context.getBillType(), (Long) result.getCurrenKey());
			if (processAttaches != null && processAttaches.size() > 0) {
				// 合并到附件map中
				if (facardattachMap == null) {
					facardattachMap = new HashMap<>();
				}
				facardattachMap.computeIfAbsent((Long) result.getCurrenKey(), k -> new ArrayList<>()).addAll(processAttaches);
				return processAttaches;
			}
		}
		return new ArrayList<>();
	}

	@Override
	protected void saveArchiveRecords(ArchiveContext context) {
		// Error logs are written first, so they persist even when every bill failed or a later
		// step throws.
		if (!errDyns.isEmpty()) {
			LogUtil.saveErrorLog(errDyns);
		}
		// With no surviving ids, the descriptive file, notice and record saving are all skipped.
		if (context.getNeedArchiveIds().size() == 0) {
			context.setNeedArchiveIds(new HashSet<>());
			return;// 全部失败
		}
		KDBizException kdBizException = null;
		try {
			// Passes the state gathered across rows to the document server; fileUploadItem at this
			// point is the one built for the last bill handled.
			contextData.getFacardOutputData().setBillFileMap(billFileMap);
			contextData.getFacardOutputData().setFileUploadItem(fileUploadItem);
			contextData.getFacardOutputData().setDescription(desc);
			contextData.getFacardOutputData().setBillName(billName);
			contextData.getFacardOutputData().setXmlFileName(xmlFileName);
			// fileUploadItem is replaced by the descriptive file item, and null means there is
			// nothing more to upload.
			fileUploadItem = this.getDocumentServerHandler().generateDescriptFile(context,contextData, DescriptType.FA_CARD);
			// 上传描述性文件
			if(fileUploadItem != null) {
				uploadFile(fileUploadItem, billName, this.getClass().getName(), Boolean.TRUE);
			}
		} catch (KDBizException e) {
			// A KDBizException with no args is rethrown at once. With args, each arg is a map
			// holding errorId and errorBillidOrUniquekey: those ids leave needArchiveIds and those
			// keys leave the reverse keys, the rest are still saved, and the exception is rethrown
			// at the end. For example, errorId "5" removes 5L.
			this.failSubTaskEntry();
			if(e.getArgs().length <=0) {
				throw e;
			}else{
				kdBizException = e;
				Object[] errorMaps = e.getArgs();
				Set<Long> errorIds = Arrays.stream(errorMaps).map(errorMap -> Long.valueOf(((Map<String,Object>)errorMap).get("errorId").toString())).collect(Collectors.toSet());
				//获取冲回失败的id，并从待归档id中删除
				context.getNeedArchiveIds().removeAll(errorIds);
				Set<String> errorBillidOrUniquekeys = Arrays.stream(errorMaps).map(errorMap -> ((Map<String,Object>)errorMap).get("errorBillidOrUniquekey").toString()).collect(Collectors.toSet());
				Map<String, Long> billidOrUniquekeys = context.getReverseBillidOrUniquekeys().entrySet().stream().filter(entry->!errorBillidOrUniquekeys.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue));
				context.setReverseBillidOrUniquekeys(billidOrUniquekeys);
			}
		} catch (Exception e) {
			this.failSubTaskEntry();
			logger.error(e);
			throw e;
		}
		String className = this.getClass().getName();
		// Sends the notice for the descriptive file item as returned above.
		noticeArchive(fileUploadItem);
		// When isReverse is "1", records and file paths are saved; any other value marks the
		// surviving ids' records as reversed, with the context's reverse reason.
		if("1".equals(context.getIsReverse())) {
			SaveArchiveUtils.saveDynamicObjects(className, contextData.getArchiveObjects(), billName, context.getNeedArchiveIds(), context.getBillType(), "aef_acelre");
			this.saveFilePath();
		}else {
			ReversalUtils.updateRecordToReserve(className, context.getNeedArchiveIds(), context.getBillType(), this.context.getReverseReason(), context.getBatchcode(), "aef_acelre");
		}
		// The deferred exception surfaces only after the successful ids have been saved or
		// reversed.
		if (kdBizException != null) {
			throw kdBizException;
		}
	}

}
