/* Stand-in of the host that starts the module (the stand-in's launcher). Arguments:
     <data.json> <out-dir> job <task class> <params.json>
     <data.json> <out-dir> op <entity> <operation key> <option.json> [<pk> ...]
   It loads the data file into the store, sets the request context from the data's $context, sets the system
   properties user.home (<out-dir>/work) and domain.contextUrl, starts the outside-server stand-ins on loopback at
   the addresses the aef_serviceconfig rows name, runs the command, waits for every job it dispatched (jobs
   dispatched by jobs included), writes <out-dir>/store.json, stops the servers and prints a summary: each task
   row's status and error, and the archive records per bill type. A dispatched job that ended in an exception
   makes the run end in one too.
   job: the scheduler runs the task class with the params (JSON object; integral numbers become Long).
   op: the operation runs on the given pks, or with none on one new blank row of the entity; option.json's values
   become the option variables: a string as it is, a number or boolean as its text, an array as a Base64 Set and an
   object as a Base64 Map (SerializationUtils.serializeToBase64; integral numbers and numeric keys become Long). */
package standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Launcher {

    private static final String USAGE = "usage: <data.json> <out-dir> job <task class> <params.json>\n"
            + "       <data.json> <out-dir> op <entity> <operation key> <option.json> [<pk> ...]";

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 5 || !("job".equals(args[2]) || "op".equals(args[2]) && args.length >= 6)) {
            System.err.println(USAGE);
            System.exit(2);
            return;
        }
        Path dataFile = Paths.get(args[0]);
        Path outDir = Paths.get(args[1]).toAbsolutePath();
        Path work = outDir.resolve("work");
        Files.createDirectories(work);
        System.setProperty("user.home", work.toString());
        System.setProperty("domain.contextUrl", "http://127.0.0.1/ierp");

        Store.get().load(dataFile);
        RequestContext.set(RequestContext.fromStore());

        List<LaunchServers.Running> servers = LaunchServers.start(outDir);
        List<String> failedJobs;
        try {
            if ("job".equals(args[2])) {
                runJob(args[3], Paths.get(args[4]));
            } else {
                runOperation(args[3], args[4], Paths.get(args[5]), args);
            }
            failedJobs = JobClient.awaitAll();
        } finally {
            Store.get().write(outDir.resolve("store.json"));
            LaunchServers.stop(servers);
        }
        printSummary(outDir);
        if (!failedJobs.isEmpty()) {
            throw new IllegalStateException("job(s) ended in an exception: " + failedJobs);
        }
    }

    private static void runJob(String taskClass, Path paramsFile) throws Exception {
        JSONObject json = readJson(paramsFile);
        Map<String, Object> params = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            params.put(e.getKey(), plain(e.getValue()));
        }
        JobInfo job = new JobInfo();
        job.setRunByUserId(RequestContext.get().getCurrUserId());
        job.setRunByLang(RequestContext.get().getLang());
        job.setJobType(JobType.BIZ);
        job.setId("launcher-" + System.currentTimeMillis());
        job.setTaskClassname(taskClass);
        job.setParams(params);
        System.out.println("job " + taskClass + " " + JSON.toJSONString(params));
        JobClient.dispatch(job);
    }

    private static void runOperation(String entity, String opKey, Path optionFile, String[] args) throws Exception {
        JSONObject json = readJson(optionFile);
        OperateOption option = OperateOption.create();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                Set<Object> set = new LinkedHashSet<>();
                for (Object o : (JSONArray) v) {
                    set.add(plain(o));
                }
                option.setVariableValue(e.getKey(), SerializationUtils.serializeToBase64(set));
            } else if (v instanceof JSONObject) {
                Map<Object, Object> map = new LinkedHashMap<>();
                for (Map.Entry<String, Object> m : ((JSONObject) v).entrySet()) {
                    map.put(numericText(m.getKey()), plain(m.getValue()));
                }
                option.setVariableValue(e.getKey(), SerializationUtils.serializeToBase64(map));
            } else {
                option.setVariableValue(e.getKey(), v == null ? null : plain(v).toString());
            }
        }
        Object[] data;
        if (args.length > 6) {
            data = new Object[args.length - 6];
            for (int i = 6; i < args.length; i++) {
                data[i - 6] = numericText(args[i]);
            }
        } else {
            data = new DynamicObject[]{BusinessDataServiceHelper.newDynamicObject(entity)};
        }
        System.out.println("op " + opKey + " on " + entity + (args.length > 6 ? " " + List.of(args).subList(6, args.length) : ""));
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, data, option);
        System.out.println("operation " + (result.isSuccess() ? "succeeded" : "failed") + ", pks " + result.getSuccessPkIds());
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            System.out.println("  error" + (error.getPkValue() == null ? "" : " [" + error.getPkValue() + "]") + ": " + error.getMessage());
        }
    }

    private static void printSummary(Path outDir) {
        System.out.println("tasks:");
        for (String entity : new String[]{"aef_task", "aef_task_tax", "aef_task_rpt"}) {
            for (DynamicObject task : QueryServiceHelper.query(entity, "id,taskno,taskstatus,percent,error", null)) {
                String error = task.getString("error");
                System.out.println("  " + entity + " " + task.getLong("id") + " " + task.getString("taskno")
                        + " status " + task.getString("taskstatus") + " (" + taskStatusName(task.getString("taskstatus")) + ")"
                        + " percent " + task.getInt("percent")
                        + (error == null || error.isEmpty() ? "" : " error: " + firstLine(error)));
            }
        }
        System.out.println("archive records:");
        for (String entity : new String[]{"aef_acelre", "aef_acelre_tax", "aef_acelre_rpt"}) {
            String billType = "aef_acelre_rpt".equals(entity) ? "billtype" : "billtype.id";
            DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id," + billType + " billtype,type", null);
            Map<String, Integer> counts = new TreeMap<>();
            for (DynamicObject row : rows) {
                counts.merge(row.getString("billtype") + " type " + row.getString("type"), 1, Integer::sum);
            }
            counts.forEach((k, n) -> System.out.println("  " + entity + " " + k + ": " + n));
        }
        System.out.println("store written to " + outDir.resolve("store.json"));
    }

    private static String taskStatusName(String status) {
        switch (status == null ? "" : status) {
            case "0": return "queued";
            case "1": return "running";
            case "2": return "stopped";
            case "3": return "finished";
            case "4": return "failed";
            default: return "?";
        }
    }

    private static String firstLine(String text) {
        int nl = text.indexOf('\n');
        return nl < 0 ? text : text.substring(0, nl) + " ...";
    }

    private static JSONObject readJson(Path file) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** Integral numbers become Long; other values stay as they are. */
    private static Object plain(Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            return d.scale() <= 0 || d.stripTrailingZeros().scale() <= 0 ? (Object) d.longValueExact() : d;
        }
        return v;
    }

    private static Object numericText(String v) {
        return v.matches("-?\\d{1,18}") ? (Object) Long.valueOf(v) : v;
    }
}
