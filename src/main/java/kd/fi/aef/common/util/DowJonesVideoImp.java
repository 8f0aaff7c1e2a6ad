/*
 * Client of the DowJones image server (upload way 1), over plain HTTP with JSON bodies. The server
 * keeps the files of a bill under its billDowsId, the bill type followed by the bill id.
 * getServiceUrl builds a handler address from the server settings. uploadAttachment sends one file
 * of a bill to the upload handler. deleteBillInfo asks the delete handler to drop every file of a
 * bill; it reads the address and the credentials from the single aef_serviceconfig row, since its
 * caller passes only the bill. Every request is a POST of one UTF-8 JSON object carrying username,
 * password, bill, billid and billDowsId (an upload adds fileName and data, the file in Base64); the
 * reply is a JSON object {success, message}, and a delete of a bill the server never received
 * answers {success: false, notExist: true}. A failed connection or an unreadable reply raises
 * CannotConnectToSysException.
 */
package kd.fi.aef.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.entity.ArchiveInfo;
import kd.fi.aef.entity.FileInfo;
import kd.fi.aef.exception.BillNotExistException;
import kd.fi.aef.exception.CannotConnectToSysException;

import org.apache.commons.io.IOUtils;

/**
 * 道可维斯影像系统接口
 */
public class DowJonesVideoImp {

    /**
     * 上传地址
     */
    public static final String UPLOAD_PATH = "/services/UploadAttachment.ashx";

    /**
     * 删除地址
     */
    public static final String DELETE_PATH = "/services/DeleteBillInfo.ashx";

    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    private static final int READ_TIMEOUT_MILLIS = 120000;

    public static String getServiceUrl(String path, String ip, String port) {
        if (StringUtils.isBlank(ip)) {
            return "";
        }
        return "http://" + ip.trim() + (StringUtils.isBlank(port) ? "" : ":" + port.trim()) + path;
    }

    /**
     * 上传单据的一个文件，返回影像系统的应答
     */
    public static JSONObject uploadAttachment(String url, String username, String password, ArchiveInfo archiveInfo,
            FileInfo fileInfo) throws CannotConnectToSysException {
        JSONObject request = newRequest(username, password, archiveInfo.getBill(), archiveInfo.getBillid(),
                archiveInfo.getBillDowsId());
        request.put("fileName", fileInfo.getFileName());
        request.put("data", Base64.getEncoder().encodeToString(fileInfo.getData()));
        return post(url, request);
    }

    /**
     * 删除单据在影像系统中的全部文件
     */
    public static boolean deleteBillInfo(String billType, Long billId) throws BillNotExistException, CannotConnectToSysException {
        DynamicObject config = QueryServiceHelper.queryOne("aef_serviceconfig", "serviceip,serviceport,username,password", null);
        String url = config == null ? "" : getServiceUrl(DELETE_PATH, config.getString("serviceip"), config.getString("serviceport"));
        if (StringUtils.isEmpty(url)) {
            throw new CannotConnectToSysException(ResManager.loadKDString("道可维斯服务器路径为空。", "DowJonesVideoImp_0", "fi-aef-common"));
        }
        JSONObject reply = post(url, newRequest(config.getString("username"), config.getString("password"), billType, billId,
                billType + billId));
        if (reply.getBooleanValue("notExist")) {
            throw new BillNotExistException(reply.getString("message"));
        }
        return reply.getBooleanValue("success");
    }

    private static JSONObject newRequest(String username, String password, String billType, Long billId, String billDowsId) {
        JSONObject request = new JSONObject();
        request.put("username", username);
        request.put("password", password);
        request.put("bill", billType);
        request.put("billid", billId);
        request.put("billDowsId", billDowsId);
        return request;
    }

    private static JSONObject post(String url, JSONObject request) throws CannotConnectToSysException {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            try {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(READ_TIMEOUT_MILLIS);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // 错误应答也带JSON内容
                try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                    String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
                    JSONObject reply = JSON.parseObject(body);
                    if (reply == null) {
                        throw new CannotConnectToSysException(url + " HTTP " + status);
                    }
                    return reply;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            throw new CannotConnectToSysException(url + ": " + e.getMessage());
        }
    }
}
