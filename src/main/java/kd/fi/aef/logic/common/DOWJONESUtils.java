/*
 * Connects archiving to the Dow Jones image store in two ways. It turns an upload item into an
 * ArchiveInfo keyed by bill type plus bill ID. It also deletes archive records: it looks up the
 * rows by primary key, asks DowJonesVideoImp to remove each bill's images, and collects the IDs
 * whose removal counts as done. Those IDs are then deleted from the records' entity. The caller's ID list
 * is reused as the collection buffer, so it is changed in place.
 */
package kd.fi.aef.logic.common;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.aef.common.util.DowJonesVideoImp;
import kd.fi.aef.common.util.JudgeBillType;
import kd.fi.aef.entity.ArchiveInfo;
import kd.fi.aef.entity.FileInfo;
import kd.fi.aef.exception.BillNotExistException;
import kd.fi.aef.exception.CannotConnectToSysException;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * 用于对接道琼斯归档的工具类
 */
public class DOWJONESUtils {
    /**
     * @description 把FileUploadItem数据对象转换成归档流程可以接收的对象
     * @param fileUploadItem
     *            kd.fi.aef.logic.model.FileUploadItem
     * @return ArchiveInfo kd.fi.aef.entity.ArchiveInfo
     */
    public static ArchiveInfo convertArchiveInfo(FileUploadItem fileUploadItem) {
        // A null item gives null rather than an exception, so callers must check the result.
        if (fileUploadItem != null) {
            ArchiveInfo archiveInfo = new ArchiveInfo();
            // 单据类型
            String billType = fileUploadItem.getBillType();
            // 单据ID
            Long billId = fileUploadItem.getBillId();
            archiveInfo.setBill(billType);
            archiveInfo.setBillid(billId);
            // DOW唯一ID生成规则， 单据类型 + 单据内码
            archiveInfo.setBillDowsId(getBillDowsId(fileUploadItem));
            // The PDF name uses the same concatenation as the remote ID plus ".pdf". For example,
            // type "ar_bill" with ID 42 gives "ar_bill42.pdf".
            FileInfo pdfInfo = new FileInfo(billType + billId + ".pdf", fileUploadItem.getFileBytes());
            archiveInfo.setPdfInfo(pdfInfo);
            return archiveInfo;
        }
        return null;
    }

    /**
     * DOW 是根据那个字段进行付款影像的唯一匹配，这里处理一下ID的组装格式。 单据类型 + 单据内码， 创建时指定的唯一值
     * 
     * @param fileUploadItem
     *            kd.fi.aef.logic.model.FileUploadItem
     * @return DOW 付款影像唯一标志
     */
    public static String getBillDowsId(FileUploadItem fileUploadItem) {
        // Plain concatenation with no separator: "ar_bill" and 42 give "ar_bill42". A null bill ID
        // turns into the text "null" by Java string rules.
        return fileUploadItem.getBillType() + fileUploadItem.getBillId();
    }

    /**
     * 通过道琼斯删除影像文件
     * 
     * @param idList
     *            主键集合
     * @param result
     *            操作结果对象
     * @param type
     *            表类型
     * @return 操作结果
     */
    public static OperationResult deleteImagesByDowJones(List<Long> idList, OperationResult result,
            MainEntityType type) {

        // 删除影像文件
        String entity = type.getName();
        // Rows from aef_acelre_rpt carry the bill type in the plain billtype field. Other entities
        // are read through billtype.number, and the loop below picks the matching column with the
        // same flag.
        boolean isRpt = "aef_acelre_rpt".equals(entity);
        QFilter[] qFilters = {new QFilter("id", "in", idList)};
        DynamicObjectCollection dynamicObjects;
        if (isRpt) {
            dynamicObjects = QueryServiceHelper.query("aef_acelre_rpt", "billid,billtype,id,billno",
                    qFilters);
        } else {
            dynamicObjects =
                    QueryServiceHelper.query(entity, "billid,billtype.number,id,billno", qFilters);
        }
        // The count grows by the number of rows found, so requested IDs with no row are not
        // counted.
        result.setBillCount(result.getBillCount() + dynamicObjects.size());
        // From here the list holds only IDs to delete locally. The caller's original IDs are gone
        // after this call.
        idList.clear();
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            Long billid = dynamicObject.getLong("billid");
            String billType;
            if (isRpt) {
                billType = dynamicObject.getString("billtype");
            } else {
                billType = dynamicObject.getString("billtype.number");
            }
            try {
                // True means the remote side removed the bill's images, so the local record is
                // queued for deletion.
                boolean deleted = DowJonesVideoImp.deleteBillInfo(billType, billid);
                if (deleted) {
                    idList.add(Long.valueOf(dynamicObject.getLong("id")));
                } else {
                    result.setSuccess(false);
                    OperateErrorInfo error =
                            OperationResultUtils.createOperateErrorInfo(dynamicObject.getString("billno"));
                    result.addErrorInfo(error);
                    DeleteServiceHelper.delete(entity,
                            new QFilter[] {new QFilter("id", "in", idList)});
                }
            } catch (BillNotExistException be) {
                // A bill missing on the remote side is still removed locally when
                // JudgeBillType.isFinaceRpt accepts its type. For any other type, an error
                // carrying the row's billno is recorded.
                if (JudgeBillType.isFinaceRpt(billType)) {
                    idList.add(Long.valueOf(dynamicObject.getLong("id")));
                } else {
                    result.setSuccess(false);
                    OperateErrorInfo error =
                            OperationResultUtils.createOperateErrorInfo(dynamicObject.getString("billno"));
                    result.addErrorInfo(error);
                }
            } catch (CannotConnectToSysException ie) {
                // A connection failure marks the result failed and leaves the local record in
                // place.
                result.setSuccess(false);
                OperateErrorInfo error =
                        OperationResultUtils.createOperateErrorInfo(dynamicObject.getString("billno"));
                result.addErrorInfo(error);
            }
        }
        // Deletes in one call every collected ID, that is, successful removals plus financial
        // reports missing remotely.
        DeleteServiceHelper.delete(entity,
                new QFilter[] {new QFilter("id", "in", idList)});
        return result;
    }
}
