/*
 * Client of the remote archive repository used by upload ways 3, 5 and 6. initialURL3 builds the
 * upload, notice and delete addresses from the single aef_serviceconfig row: requestway gives the
 * scheme ("https" gives https, anything else http), serviceip the host and serviceport the port, and
 * the paths are /upload, /notice and /reverse. upload, noticeArchive and reverse POST the item's
 * fields as one JSON object (the file as Base64 in filebase64, or its path in filePath when the item
 * carries a path) and turn the JSON reply {code, message, url, data} into a Result; code "0000" is
 * success. A connection failure or an unreadable reply gives a failed Result with code "9999",
 * never an exception. reversalByFPY withdraws selected archive records: it regroups them through
 * SplitDataUtil, runs one reverse-mode ArchiveEngineImpl per group on the calling thread and folds
 * each ArchiveResult into the OperationResult.
 */
package kd.fi.aef.logic.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.SplitDataUtil;
import kd.fi.aef.entity.ArchiveResult;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.logic.engine.ArchiveEngineImpl;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.Result;

import org.apache.commons.io.IOUtils;

/**
 * 档案仓库（FPY）接口工具类
 */
public class FPYUtils {

    private static final Log logger = LogFactory.getLog(FPYUtils.class);

    /**
     * 仓库返回的成功代码
     */
    public static final String SUCCESS_CODE = "0000";

    /**
     * Code of a failed Result when the repository could not be reached or its reply was unreadable.
     */
    public static final String TRANSPORT_ERROR_CODE = "9999";

    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    private static final int READ_TIMEOUT_MILLIS = 120000;

    /**
     * Option variables of the reversal request handed on to the engines, besides the server settings
     * that ArchiveUtil.getServerConfig fills.
     */
    private static final String[] PASSED_VARIABLES = {"reason", "traceId", "traceid",
            "support_gl_rpt_generalledger_new", "issplitbook", "findDirtSourceBills", "isMergeRptArchiveCheckAuth"};

    /**
     * 上传、归档通知、撤销地址
     *
     * @return item1 upload URL, item2 notice URL, item3 delete URL; three empty strings when no
     *         server is configured
     */
    public static ThreeTuple<String, String, String> initialURL3() {
        DynamicObject config = QueryServiceHelper.queryOne("aef_serviceconfig", "serviceip,serviceport,requestway", null);
        if (config == null || isEmpty(config.getString("serviceip"))) {
            return new ThreeTuple<>("", "", "");
        }
        String scheme = "https".equalsIgnoreCase(trim(config.getString("requestway"))) ? "https" : "http";
        String port = trim(config.getString("serviceport"));
        String base = scheme + "://" + trim(config.getString("serviceip")) + (port.isEmpty() ? "" : ":" + port);
        return new ThreeTuple<>(base + "/upload", base + "/notice", base + "/reverse");
    }

    /**
     * 上传文件
     */
    public static Result upload(String url, FileUploadItem item) {
        return post(url, item);
    }

    /**
     * 发送归档通知：批次上传完成
     */
    public static Result noticeArchive(String url, FileUploadItem item) {
        return post(url, item);
    }

    /**
     * 撤销归档；失败时 data 为 {billid, message} 行
     */
    public static Result reverse(String url, FileUploadItem item) {
        return post(url, item);
    }

    /**
     * 档案记录反归档
     *
     * @param ids             archive record ids of recordType
     * @param operationResult receives the success pks and one error info per failed record
     * @param recordType      aef_acelre, aef_acelre_rpt or aef_acelre_tax
     * @param option          the reversal request's variables (reason, trace id, ...)
     * @param threadPool      not used: the engines run on the calling thread
     */
    public static OperationResult reversalByFPY(List<Long> ids, OperationResult operationResult, MainEntityType recordType,
                                                OperateOption option, ThreadPool threadPool) {
        if (ids == null || ids.isEmpty()) {
            return operationResult;
        }
        // The engines get an option of their own, so the caller's archive type or book type cannot
        // steer the reverse run away from what the records hold.
        OperateOption engineOption = OperateOption.create();
        for (String key : PASSED_VARIABLES) {
            if (option != null && option.containsVariable(key)) {
                engineOption.setVariableValue(key, option.getVariableValue(key));
            }
        }
        String configMessage = ArchiveUtil.getServerConfig(engineOption);
        if (!isEmpty(configMessage)) {
            operationResult.setSuccess(false);
            addError(operationResult, null, configMessage);
            return operationResult;
        }
        engineOption.setVariableValue("isReverse", "2");
        List<SchemeEntry> entries;
        switch (recordType.getName()) {
            case "aef_acelre_rpt":
                entries = SplitDataUtil.splitReverseRpt(ids);
                break;
            case "aef_acelre_tax":
                entries = SplitDataUtil.splitReverseTax(ids);
                // Only archivetype "tax" makes the engine pick the tax unit.
                engineOption.setVariableValue("archivetype", "tax");
                break;
            default:
                entries = SplitDataUtil.splitReverseFilingData(ids, engineOption);
                break;
        }
        List<Future<ArchiveResult>> futures = new ArrayList<>(entries.size());
        for (SchemeEntry entry : entries) {
            FutureTask<ArchiveResult> task;
            try {
                ArchiveEngineImpl engine = new ArchiveEngineImpl(entry, engineOption);
                task = new FutureTask<>(engine);
            } catch (RuntimeException e) {
                // A bad option or entry fails this group only.
                task = new FutureTask<>(() -> {
                    throw e;
                });
            }
            task.run();
            futures.add(task);
        }
        int billCount = 0;
        for (int i = 0; i < entries.size(); i++) {
            Collection<Long> pks = entries.get(i).getReverseBillidOrUniquekeys() == null
                    ? Collections.emptyList() : entries.get(i).getReverseBillidOrUniquekeys().values();
            billCount = billCount + pks.size();
            try {
                fold(operationResult, futures.get(i).get(), pks);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failAll(operationResult, pks, String.valueOf(e.getMessage()));
            } catch (ExecutionException e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                logger.error("FPYUtils reversalByFPY engine failed", cause);
                failAll(operationResult, pks, String.valueOf(cause.getMessage()));
            }
        }
        operationResult.setBillCount(operationResult.getBillCount() + billCount);
        return operationResult;
    }

    private static void fold(OperationResult operationResult, ArchiveResult archiveResult, Collection<Long> pks) {
        Set<Long> settled = new HashSet<>();
        if (archiveResult.getSuccessPkIds() != null) {
            for (Long pk : archiveResult.getSuccessPkIds()) {
                operationResult.getSuccessPkIds().add(pk);
                settled.add(pk);
            }
        }
        for (ThreeTuple<Long, Integer, String> info : archiveResult.getErrorMessageInfos()) {
            operationResult.setSuccess(false);
            addError(operationResult, info.item1, info.item3);
            settled.add(info.item1);
        }
        // A group that failed without per-record errors leaves its other records unsettled.
        List<Long> rest = new ArrayList<>();
        for (Long pk : pks) {
            if (!settled.contains(pk)) {
                rest.add(pk);
            }
        }
        failAll(operationResult, rest, ResManager.loadKDString("反归档失败，详见日志。", "FPYUtils_0", "fi-aef-common"));
    }

    private static void failAll(OperationResult operationResult, Collection<Long> pks, String message) {
        for (Long pk : pks) {
            operationResult.setSuccess(false);
            addError(operationResult, pk, message);
        }
    }

    private static void addError(OperationResult operationResult, Long pk, String message) {
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setPkValue(pk);
        errorInfo.setMessage(message);
        operationResult.addErrorInfo(errorInfo);
    }

    private static Result post(String url, FileUploadItem item) {
        if (isEmpty(url)) {
            return failed(ResManager.loadKDString("未配置归档服务器地址。", "FPYUtils_1", "fi-aef-common"));
        }
        byte[] body = toJson(item).toJSONString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            String reply = "";
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    reply = IOUtils.toString(in, StandardCharsets.UTF_8);
                }
            }
            return toResult(status, reply);
        } catch (IOException | RuntimeException e) {
            logger.error(String.format("FPYUtils post %s failed: %s", url, e));
            return failed(String.format(ResManager.loadKDString("连接归档服务器%1$s失败，原因为“%2$s”。", "FPYUtils_2", "fi-aef-common"),
                    url, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The item's fields under their own names; fileBytes stays out (filebase64 carries the same),
     * and a set filePath replaces the content.
     */
    private static JSONObject toJson(FileUploadItem item) {
        JSONObject json = new JSONObject(true);
        json.put("archivesCode", item.getArchivesCode());
        json.put("accountBookNo", item.getAccountBookNo());
        json.put("accountBookName", item.getAccountBookName());
        json.put("period", item.getPeriod());
        json.put("batchCode", item.getBatchCode());
        json.put("businessType", item.getBusinessType());
        json.put("fileName", item.getFileName());
        json.put("billType", item.getBillType());
        json.put("billId", item.getBillId());
        json.put("institutionIssuesNo", item.getInstitutionIssuesNo());
        json.put("institutionIssuesName", item.getInstitutionIssuesName());
        json.put("depreuse", item.getDepreuse());
        json.put("customString", item.getCustomString());
        json.put("billidsMap", item.getBillidsMap());
        json.put("fileMD5", item.getFileMD5());
        json.put("archivist", item.getArchivist());
        json.put("dataSource", item.getDataSource());
        if (!isEmpty(item.getFilePath())) {
            json.put("filePath", item.getFilePath());
        } else {
            json.put("filebase64", item.getFilebase64());
        }
        return json;
    }

    private static Result toResult(int status, String reply) {
        JSONObject json;
        try {
            json = JSON.parseObject(reply);
        } catch (RuntimeException e) {
            json = null;
        }
        if (json == null || !json.containsKey("code")) {
            return failed(String.format(ResManager.loadKDString("归档服务器返回无法识别的应答（HTTP %1$s）：%2$s", "FPYUtils_3", "fi-aef-common"),
                    status, reply));
        }
        Result result = new Result();
        String code = json.getString("code");
        result.setSucceed(status < 300 && SUCCESS_CODE.equals(code));
        if (!result.isSucceed()) {
            result.setErrorCcode(isEmpty(code) ? TRANSPORT_ERROR_CODE : code);
            result.setErrorMessage(json.getString("message"));
        }
        result.setUrl(json.getString("url"));
        JSONArray rows = json.getJSONArray("data");
        if (rows != null) {
            List<Map<String, String>> data = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Map<String, String> map = new HashMap<>(4);
                for (Map.Entry<String, Object> entry : row.entrySet()) {
                    map.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                }
                data.add(map);
            }
            result.setData(data);
        }
        return result;
    }

    private static Result failed(String message) {
        Result result = new Result();
        result.setSucceed(false);
        result.setErrorCcode(TRANSPORT_ERROR_CODE);
        result.setErrorMessage(message);
        return result;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
