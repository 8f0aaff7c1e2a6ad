/*
 * Document-server handler of upload way 1, the DowJones image server. initServer reads the upload
 * address and the credentials from the single aef_serviceconfig row. uploadFile turns each item
 * into the bill's ArchiveInfo and sends one file at once: the first file of a bill in a run is the
 * bill's printed PDF and goes under the ArchiveInfo's PDF name (bill type + bill id + ".pdf");
 * later files of the same bill are its attachments and keep their own names. The image server
 * indexes bills by billDowsId, so there is no description file, notice or reference-bill and XBRL
 * step, and no path record. executeReveral deletes the selected records' images and then the
 * records, through DOWJONESUtils.deleteImagesByDowJones.
 */
package kd.fi.aef.logic.output.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.DowJonesVideoImp;
import kd.fi.aef.entity.ArchiveInfo;
import kd.fi.aef.entity.FileInfo;
import kd.fi.aef.exception.CannotConnectToSysException;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.common.DOWJONESUtils;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.output.Result;

/**
 * 道可维斯影像系统文档处理器
 */
public class DowJonesDocumentServerHandler implements IDocumentServerHandler {

    /**
     * 上传地址
     */
    private String uploadUrl = "";

    private String username;

    private String password;

    /**
     * 本次已上传套打文件的单据（billDowsId）
     */
    private final Set<String> uploadedBills = new HashSet<>(16);

    @Override
    public void initServer() {
        DynamicObject config = QueryServiceHelper.queryOne("aef_serviceconfig", "serviceip,serviceport,username,password", null);
        if (config != null) {
            uploadUrl = DowJonesVideoImp.getServiceUrl(DowJonesVideoImp.UPLOAD_PATH, config.getString("serviceip"),
                    config.getString("serviceport"));
            username = config.getString("username");
            password = config.getString("password");
        }
    }

    @Override
    public boolean isXbrlPoint(ArchiveContext context) {
        return false;
    }

    @Override
    public boolean isNeedArchiveRef() {
        return false;
    }

    @Override
    public boolean isNeedSaveArchivePathRecords() {
        return false;
    }

    @Override
    public Result reverse(FileUploadItem uploadData) {
        return succeed();
    }

    @Override
    public Result sendNotice(FileUploadItem uploadData) {
        return succeed();
    }

    @Override
    public Result uploadFile(FileUploadItem uploadData) {
        Result result = new Result();
        if (uploadData.getFileBytes() == null) {
            result.setErrorMessage(uploadData.getFileName() + ": no file content");
            return result;
        }
        ArchiveInfo archiveInfo = DOWJONESUtils.convertArchiveInfo(uploadData);
        // 单据的第一个文件为套打文件，其后为附件
        FileInfo fileInfo = uploadedBills.add(archiveInfo.getBillDowsId()) ? archiveInfo.getPdfInfo()
                : new FileInfo(uploadData.getFileName(), uploadData.getFileBytes());
        try {
            JSONObject reply = DowJonesVideoImp.uploadAttachment(uploadUrl, username, password, archiveInfo, fileInfo);
            result.setSucceed(reply.getBooleanValue("success"));
            result.setErrorMessage(reply.getString("message"));
        } catch (CannotConnectToSysException e) {
            result.setErrorMessage(e.getMessage());
        }
        return result;
    }

    @Override
    public FileUploadItem generateDescriptFile(ArchiveContext context, ContextData data, DescriptType descriptType) {
        return null;
    }

    @Override
    public OperationResult executeReveral(List<Long> idList, OperationResult result, MainEntityType billEntityType,
            OperateOption option, ThreadPool threadPool) {
        return DOWJONESUtils.deleteImagesByDowJones(idList, result, billEntityType);
    }

    private static Result succeed() {
        Result result = new Result();
        result.setSucceed(true);
        return result;
    }
}
