/*
 * A document server that archived files go to, picked per upload way. initServer runs first and
 * loads the server's settings; uploadFile, sendNotice and reverse then send one item each and
 * answer with a Result. generateDescriptFile builds the description file of a batch for a
 * DescriptType. The default methods give what a handler that does not override them means: no
 * batch upload of its own, attachments and process attachments archived when the scheme's flag
 * says yes ("1" or "true"), no archive path records, linked bills and receipts archived with
 * vouchers, and no description file (null, which callers skip).
 */
package kd.fi.aef.logic.output;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.threads.ThreadPool;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.FileUploadItem;

/**
 * 文档服务处理器
 */
public interface IDocumentServerHandler {

    /**
     * 初始化服务配置
     */
    void initServer();

    /**
     * 是否XBRL试点
     */
    boolean isXbrlPoint(ArchiveContext context);

    /**
     * 上传文件
     */
    Result uploadFile(FileUploadItem uploadData);

    /**
     * 发送归档通知
     */
    Result sendNotice(FileUploadItem uploadData);

    /**
     * 撤销归档
     */
    Result reverse(FileUploadItem uploadData);

    /**
     * 撤销归档记录
     */
    OperationResult executeReveral(List<Long> idList, OperationResult result, MainEntityType billEntityType,
            OperateOption option, ThreadPool threadPool);

    /**
     * 生成归档描述文件
     */
    default FileUploadItem generateDescriptFile(ArchiveContext context, ContextData data, DescriptType descriptType) {
        return null;
    }

    /**
     * 批量上传（每个文件已即时上传时无需处理）
     */
    default void handleBatchUpload() {
    }

    /**
     * 是否归档附件
     *
     * @param flag 方案的附件标识，"1"/"0" 或 "true"/"false"
     */
    default boolean isneedattachfile(String flag) {
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }

    /**
     * 是否归档流程附件
     *
     * @param flag 方案的流程附件标识，"1"/"0" 或 "true"/"false"
     */
    default boolean isneedprocessattachfile(String flag) {
        return "1".equals(flag) || "true".equalsIgnoreCase(flag);
    }

    /**
     * 是否保存文件存储路径记录
     */
    default boolean isNeedSaveArchivePathRecords() {
        return false;
    }

    /**
     * 凭证是否归档关联单据及电子回单
     */
    default boolean isNeedArchiveRef() {
        return true;
    }
}
