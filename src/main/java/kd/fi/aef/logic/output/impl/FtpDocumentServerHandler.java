/*
 * Document-server handler of upload way 2, an FTP server. initServer reads the host, port, user
 * and password from the single aef_serviceconfig row (port 21 when blank). uploadFile stores each
 * file at once, over its own binary passive-mode connection, at
 * <root>/<bill type>/<bill id>/<file name>, where the root is the item's custom string or else
 * GXUtils.getFtpPath (none: the FTP user's home), and returns that path as the Result's url; the
 * logic unit then records it in aef_archieve_imagepath. There is no description file, notice or
 * reference-bill and XBRL step. executeReveral deletes the selected records' stored files, their
 * path rows and then the records; a file already gone counts as deleted, and a record whose files
 * cannot be reached is kept and reported by its bill number.
 */
package kd.fi.aef.logic.output.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.logic.ContextData;
import kd.fi.aef.logic.common.GXUtils;
import kd.fi.aef.logic.common.OperationResultUtils;
import kd.fi.aef.logic.enums.DescriptType;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.output.Result;

/**
 * FTP文档处理器
 */
public class FtpDocumentServerHandler implements IDocumentServerHandler {

    /**
     * Used both as the connect timeout and as the default socket timeout, in milliseconds, so an
     * unanswering server fails the call after 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private String host;

    /**
     * Stays at 21 unless the config row has a non-blank port; a port that is not a number makes
     * Integer.parseInt throw out of initServer.
     */
    private int port = FTP.DEFAULT_PORT;

    private String username;

    private String password;

    @Override
    public void initServer() {
        // With a null filter queryOne returns one row of the entity; when none exists nothing is
        // assigned and the fields keep their current values.
        DynamicObject config = QueryServiceHelper.queryOne("aef_serviceconfig", "serviceip,serviceport,username,password", null);
        if (config != null) {
            host = config.getString("serviceip");
            if (StringUtils.isNotBlank(config.getString("serviceport"))) {
                port = Integer.parseInt(config.getString("serviceport").trim());
            }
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
        // true makes the logic unit keep each returned url as a path row, and executeReveral later
        // finds the files through those rows.
        return true;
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
        // Missing bytes fail the item at once, before any connection is opened.
        if (uploadData.getFileBytes() == null) {
            result.setErrorMessage(uploadData.getFileName() + ": no file content");
            return result;
        }
        // Example: custom string " /archive/ ", bill type gl_voucher, id 123 and file a.pdf give
        // root "archive" and path /archive/gl_voucher/123/a.pdf; a null or blank root gives
        // /gl_voucher/123/a.pdf.
        String root = StringUtils.isNotBlank(uploadData.getCustomString()) ? uploadData.getCustomString()
                : GXUtils.getFtpPath(uploadData.getBillType());
        root = root == null ? "" : trimSlashes(root);
        String dir = (root.isEmpty() ? "" : "/" + root) + "/" + uploadData.getBillType() + "/" + uploadData.getBillId();
        String path = dir + "/" + uploadData.getFileName();
        FTPClient client = null;
        try {
            client = connect();
            // 逐级建目录，已存在时忽略
            StringBuilder folder = new StringBuilder();
            // For /archive/gl_voucher/123 this creates /archive, /archive/gl_voucher and
            // /archive/gl_voucher/123 in that order. makeDirectory's result is not checked, so
            // only storeFile decides success.
            for (String name : trimSlashes(dir).split("/")) {
                folder.append('/').append(name);
                client.makeDirectory(folder.toString());
            }
            // The url is set only when the server accepts the file. On refusal the reply string,
            // code and text, goes into the message.
            if (client.storeFile(path, new ByteArrayInputStream(uploadData.getFileBytes()))) {
                result.setSucceed(true);
                result.setUrl(path);
            } else {
                result.setErrorMessage(path + ": " + client.getReplyString());
            }
        } catch (IOException e) {
            result.setErrorMessage(path + ": " + e.getMessage());
        } finally {
            // Each upload ends its own session here, whether it succeeded or failed.
            close(client);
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
        // Loads the server settings itself, so no earlier initServer call is needed.
        initServer();
        String entity = billEntityType.getName();
        // aef_acelre_rpt keeps the bill type as a plain value; the other record entities are read
        // through the number of their billtype reference.
        boolean isRpt = "aef_acelre_rpt".equals(entity);
        DynamicObjectCollection records = QueryServiceHelper.query(entity, isRpt ? "id,billid,billtype,billno" : "id,billid,billtype.number,billno",
                new QFilter[] {new QFilter("id", "in", idList)});
        // The bill count grows by every record found, including records later kept. With no
        // records, no connection is made and nothing is deleted.
        result.setBillCount(result.getBillCount() + records.size());
        List<Long> deletedIds = new ArrayList<>(records.size());
        if (records.isEmpty()) {
            return result;
        }
        FTPClient client = null;
        try {
            client = connect();
            for (DynamicObject record : records) {
                String billType = record.getString(isRpt ? "billtype" : "billtype.number");
                // Rows match on both bill id and bill type, so the same id under another bill type
                // is left alone.
                QFilter[] pathFilters = {new QFilter("billid", "=", record.getLong("billid")), new QFilter("billtype", "=", billType)};
                DynamicObjectCollection paths = QueryServiceHelper.query("aef_archieve_imagepath", "id,imagepath", pathFilters);
                for (DynamicObject path : paths) {
                    // 删除失败而文件仍在时报错；文件已不存在视为已删除
                    if (!client.deleteFile(path.getString("imagepath")) && client.listFiles(path.getString("imagepath")).length > 0) {
                        throw new IOException(path.getString("imagepath") + ": " + client.getReplyString());
                    }
                }
                // A record's path rows go only after all of its files are gone, and only then does
                // its id join deletedIds. A throw partway through a record leaves that record's
                // rows and the record itself in place.
                DeleteServiceHelper.delete("aef_archieve_imagepath", pathFilters);
                deletedIds.add(record.getLong("id"));
            }
        } catch (IOException e) {
            // 未删除文件的归档记录保留
            result.setSuccess(false);
            // The loop stops at the first failure. Records not yet reached are reported by bill
            // number too, although their files were never tried.
            for (DynamicObject record : records) {
                if (!deletedIds.contains(record.getLong("id"))) {
                    result.addErrorInfo(OperationResultUtils.createOperateErrorInfo(record.getString("billno")));
                }
            }
        } finally {
            close(client);
        }
        // Deletes only the records that reached deletedIds. If connect fails, none has been added,
        // so no record is deleted.
        DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", deletedIds)});
        return result;
    }

    private FTPClient connect() throws IOException {
        FTPClient client = new FTPClient();
        client.setConnectTimeout(TIMEOUT_MILLIS);
        client.setDefaultTimeout(TIMEOUT_MILLIS);
        client.connect(host, port);
        // The client is closed before the throw because connect never returns it, so the caller's
        // finally only sees null.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(username, password)) {
            String reply = client.getReplyString();
            close(client);
            throw new IOException(host + ":" + port + " " + reply);
        }
        // In passive mode the client opens the data connection. Binary type sends the file bytes
        // unchanged, with no line-ending conversion.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        return client;
    }

    private static void close(FTPClient client) {
        // Logout and disconnect each have their own try, so a failed logout still disconnects.
        // Errors are ignored because the session is over either way.
        if (client != null && client.isConnected()) {
            try {
                client.logout();
            } catch (IOException e) {
                // 连接已断开
            }
            try {
                client.disconnect();
            } catch (IOException e) {
                // 连接已断开
            }
        }
    }

    private static String trimSlashes(String path) {
        // Example: " \a\b/ " becomes "a/b". Only leading and trailing slashes are removed, so
        // "a//b" stays as it is and "///" becomes "".
        String trimmed = path.trim().replace('\\', '/');
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * A success with no url and no message, returned by the steps that do nothing on this server.
     */
    private static Result succeed() {
        Result result = new Result();
        result.setSucceed(true);
        return result;
    }
}
