/*
 * Test harness: runs the module the way the host does, through the stand-in's launcher (data file, out folder,
 * "job" or "op" command), so each test goes through ArchiveExceTask or the registered operation and everything
 * they start. Data files live under src/test/resources/jobs/. The store keeps the run's rows for the assertions.
 * Deleting (registered in META-INF/services) lets a task run lose bills while their batch is archived.
 */
package kd.fi.aef;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.aef.common.util.SysParamConfig;
import kd.sdk.fi.aef.extpoint.IBillMoreDataExtService;
import standin.Launcher;

public final class JobRun {

    private JobRun() {
    }

    /** The data file of a test, from src/test/resources/jobs/. */
    public static Path data(String name) {
        try {
            return Paths.get(JobRun.class.getResource("/jobs/" + name).toURI());
        } catch (Exception e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** Runs the scheduled archive task with these params (JSON) on the data file; returns the out folder. The bills
     *  of the given ids are deleted when the module asks for their batch's more data (as a user deleting them while
     *  the batch is archived). */
    public static Path task(Path data, String paramsJson, Long... deletedWhileArchived) {
        return task(data, newOut(), paramsJson, deletedWhileArchived);
    }

    /** The same in the given out folder, as a host whose user folders earlier runs have left. */
    public static Path task(Path data, Path out, String paramsJson, Long... deletedWhileArchived) {
        Deleting.ids = Set.of(deletedWhileArchived);
        try {
            return run(data, out, "job", "kd.fi.aef.task.ArchiveExceTask", write(paramsJson));
        } finally {
            Deleting.ids = Set.of();
        }
    }

    /** An extension plug-in that deletes the asked bills of Deleting.ids and gives no more data. */
    public static class Deleting implements IBillMoreDataExtService {
        static volatile Set<Long> ids = Set.of();

        @Override
        public Map<Long, Map<String, Object>> getBillMoreData(Map<String, Set<Long>> billtypeAndIds) {
            billtypeAndIds.forEach((type, asked) -> DeleteServiceHelper.delete(type,
                    new QFilter[] {new QFilter("id", "in", asked), new QFilter("id", "in", ids)}));
            return Map.of();
        }
    }

    /** Runs an operation with the option variables (JSON) on the pks; returns the out folder. */
    public static Path op(Path data, Path out, String entity, String opKey, String optionJson, Object... pks) {
        List<String> args = new ArrayList<>(List.of("op", entity, opKey, write(optionJson)));
        for (Object pk : pks) {
            args.add(String.valueOf(pk));
        }
        return run(data, out, args.toArray(new String[0]));
    }

    public static Path newOut() {
        try {
            return Files.createTempDirectory("aef-run");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows of the store after the run. */
    public static DynamicObjectCollection rows(String entity, String select, QFilter... filters) {
        return QueryServiceHelper.query(entity, select, filters.length == 0 ? null : filters);
    }

    public static DynamicObject row(String entity, String select, QFilter... filters) {
        DynamicObjectCollection rows = rows(entity, select, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Path run(Path data, Path out, String... command) {
        // A new data file is a new host: the module's cached system parameters of the last run go.
        for (DynamicObject param : QueryServiceHelper.query("aef_sysparam", "key", null)) {
            SysParamConfig.remove(param.getString("key"));
        }
        List<String> args = new ArrayList<>(List.of(data.toString(), out.toString()));
        args.addAll(List.of(command));
        try {
            Launcher.main(args.toArray(new String[0]));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static String write(String json) {
        try {
            Path file = Files.createTempFile("aef-args", ".json");
            Files.writeString(file, json, StandardCharsets.UTF_8);
            return file.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
