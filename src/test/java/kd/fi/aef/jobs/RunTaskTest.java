/*
 * Job 2: running one archive task through ArchiveExceTask: the checks it makes on the task row of each of the
 * three task entities, the operation's run branches and TaskDao's status rules. A whole run of each task entity
 * is in BillArchiveTest, TaxArchiveTest and ReportFormArchiveTest.
 */
package kd.fi.aef.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.aef.JobRun;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.task.TaskDao;
import standin.Store;

/**
 * Runs single archive tasks of all three task entities through JobRun.task, mostly from
 * task-run.json, and reads back the task row: status, error text, begin and end times, batch
 * counts and progress. As the assertions use them, status 1 follows startTask, 3 a finish and 4 a
 * failure. The last test calls TaskDao directly on a loaded Store to pin down its rules. These
 * include that a finished task is not finished again and that a failure keeps the times. For each
 * batch it also uses the sequence buildTaskEntry, addSubTaskEntry, finishTaskEntry and then
 * updateTask.
 */
class RunTaskTest {

    private static final String SELECT = "taskstatus,error,error_tag,percent,batchcount,batchokcount,consinst,begintime,endtime,timespent";

    /**
     * Runs the given task from task-run.json and returns its row, so each case reads its own
     * task's outcome.
     */
    private static DynamicObject run(String entity, long id) {
        JobRun.task(JobRun.data("task-run.json"), "{\"taskId\":" + id + ",\"taskEntityName\":\"" + entity + "\",\"pageId\":\"p1\"}");
        return task(entity, id);
    }

    private static DynamicObject task(String entity, long id) {
        return JobRun.row(entity, SELECT, new QFilter("id", "=", id));
    }

    private static long pdfs(Path out) throws Exception {
        // Counts every .pdf under the repository at any depth.
        try (Stream<Path> files = Files.walk(out.resolve("repository"))) {
            return files.filter(f -> f.toString().endsWith(".pdf")).count();
        }
    }

    @Test
    void taskNotInStatusZeroDoesNothing() throws Exception {
        // Task 5102 is already at status 3 in the data, and the run must leave it exactly so.
        Path out = JobRun.task(JobRun.data("task-run.json"), "{\"taskId\":5102,\"taskEntityName\":\"aef_task\",\"pageId\":\"p1\"}");
        DynamicObject task = task("aef_task", 5102L);
        assertEquals("3", task.getString("taskstatus"));
        assertNull(task.getDate("begintime"));
        assertTrue(JobRun.rows("aef_acelre", "id").isEmpty());
        // Nothing is planned in its place either.
        assertEquals(7, JobRun.rows("aef_task", "id").size());
        assertEquals(0, pdfs(out));
    }

    @Test
    void incompleteTasksFailWithTheirMessage() {
        // Each case lists the entity, task id and expected message; the same full message lands in
        // both error and error_tag.
        Object[][] cases = {
                {"aef_task", 5103L, "请选择“归档方案”。"},
                {"aef_task", 5104L, "请选择“归档组织”。"},
                {"aef_task", 5105L, "日期范围不能跨年。"},
                {"aef_task", 5106L, "请选择“期间”。"},
                {"aef_task_tax", 5202L, "请填写“日期范围”。"},
                {"aef_task_tax", 5203L, "归档类型为税务时，日期范围必须选择是整月或者整季，请检查日期范围的配置。"},
                {"aef_task_rpt", 5302L, "请选择“归档方案”。"},
                {"aef_task_rpt", 5303L, "请选择“币种”。"}};
        for (Object[] c : cases) {
            DynamicObject task = run((String) c[0], (Long) c[1]);
            assertEquals("4", task.getString("taskstatus"), c[1].toString());
            assertEquals(c[2], task.getString("error"), c[1].toString());
            assertEquals(c[2], task.getString("error_tag"), c[1].toString());
            // A check that fails before the run starts leaves no begin or end time.
            assertNull(task.getDate("begintime"), c[1].toString());
            assertNull(task.getDate("endtime"), c[1].toString());
        }
    }

    @Test
    void operationFailsTaskWithoutServerOrWithoutData() {
        // task-noserver.json has no archive server configured, so the task fails before any begin
        // time is set.
        JobRun.task(JobRun.data("task-noserver.json"), "{\"taskId\":5501,\"taskEntityName\":\"aef_task\",\"pageId\":\"p1\"}");
        DynamicObject task = task("aef_task", 5501L);
        assertEquals("4", task.getString("taskstatus"));
        assertEquals("请先配置归档服务器。", task.getString("error"));
        assertNull(task.getDate("begintime"));

        task = run("aef_task", 5107L);
        assertEquals("4", task.getString("taskstatus"));
        // Unlike the failed checks, an empty data set fails after the run started, so consinst and
        // both times are filled.
        assertEquals("暂无需要归档的数据。", task.getString("error"));
        assertNotNull(task.getString("consinst"));
        // timespent is end minus begin in milliseconds.
        assertEquals(task.getDate("endtime").getTime() - task.getDate("begintime").getTime(), task.getLong("timespent"));
    }

    @Test
    void uploadThatCannotReachTheRepositoryFailsItsBatch() throws Exception {
        // No port: the launcher starts no repository, and nothing listens at loopback's default http port.
        JSONObject data = JSON.parseObject(Files.readString(JobRun.data("task-run.json")));
        data.getJSONArray("aef_serviceconfig").getJSONObject(0).put("serviceport", "");
        Path file = Files.createTempFile("aef-task", ".json");
        Files.writeString(file, data.toJSONString());
        JobRun.task(file, "{\"taskId\":5101,\"taskEntityName\":\"aef_task\",\"pageId\":\"p1\"}");
        assertEquals("4", task("aef_task", 5101L).getString("taskstatus"));
        assertTrue(JobRun.rows("aef_acelre", "id").isEmpty());
        // The connection error is recorded on the batch's task entry, and no archive record is
        // saved.
        String error = JobRun.row("aef_task", "taskentry.entryerror", new QFilter("id", "=", 5101L)).getString("taskentry.entryerror");
        assertTrue(error.contains("连接归档服务器http://127.0.0.1/upload失败，原因为“Connection refused"), error);
    }

    @Test
    void taskDaoStatusRules() {
        // Loads the data without running a task, so TaskDao works on the untouched rows.
        Store.get().load(JobRun.data("task-run.json"));
        // At 300 characters the text is longer than the 255 kept in error, while error_tag keeps
        // all of it.
        String longError = "x".repeat(300);
        String entity = "aef_task";
        Long id = 5101L;
        // Begin is set one second back so that timespent is positive.
        Date begin = new Date(System.currentTimeMillis() - 1000);
        TaskDao.startTask(id, entity, begin);
        // Sets batchcount to 4 while the status stays 1.
        TaskDao.updateTask(id, entity, 4);
        DynamicObject task = task(entity, id);
        assertEquals("1", task.getString("taskstatus"));
        assertEquals(begin, task.getDate("begintime"));
        assertFalse(task.getString("consinst").isEmpty());
        assertEquals(4, task.getInt("batchcount"));

        TaskDao.finishTask(id, entity, begin);
        task = task(entity, id);
        assertEquals("3", task.getString("taskstatus"));
        Date end = task.getDate("endtime");
        assertEquals(end.getTime() - begin.getTime(), task.getLong("timespent"));
        // A finished task is not finished again; a failure without a begin time keeps the times.
        TaskDao.finishTask(id, entity, new Date(0));
        // A null begin time means failTask leaves begintime and endtime as they were.
        TaskDao.failTask(id, entity, longError, null);
        task = task(entity, id);
        assertEquals("4", task.getString("taskstatus"));
        assertEquals(longError.substring(0, 255), task.getString("error"));
        assertEquals(longError, task.getString("error_tag"));
        assertEquals(end, task.getDate("endtime"));
        // Finishing a failed task keeps it failed but stamps the end.
        TaskDao.finishTask(id, entity, new Date(0));
        task = task(entity, id);
        assertEquals("4", task.getString("taskstatus"));
        // With begin at epoch 0, timespent equals the end time in milliseconds.
        assertEquals(task.getDate("endtime").getTime(), task.getLong("timespent"));

        // Batch progress: percent counts finished batches; the last batch's failure fails the task.
        TaskDao.startTask(5107L, "aef_task", new Date());
        batch(true);
        task = task("aef_task", 5107L);
        // One successful batch of two gives percent 50 while the task stays running (1).
        assertEquals(List.of(1, 50, "1"), List.of(task.getInt("batchokcount"), task.getInt("percent"), task.getString("taskstatus")));
        batch(false);
        task = task("aef_task", 5107L);
        // The failing second batch raises batchokcount to 2, leaves percent at 50 and turns the
        // task to 4.
        assertEquals(List.of(2, 50, "4"), List.of(task.getInt("batchokcount"), task.getInt("percent"), task.getString("taskstatus")));
        assertEquals(List.of("3", "4"), JobRun.rows("aef_task", "taskentry.entrystatus", new QFilter("id", "=", 5107L))
                .stream().map(r -> r.getString("taskentry.entrystatus")).toList());
    }

    private static void batch(boolean ok) {
        // Builds one task entry for 5107 with a single "main" sub-entry counting one item, either
        // succeeded or failed. buildTaskEntry must come first, because the later calls write into
        // the entry it puts on ctx.
        ArchiveContext ctx = new ArchiveContext();
        ctx.setTaskId(5107L);
        ctx.setTaskEntityName("aef_task");
        ctx.setBatchcount(2);
        ctx.setBillType("ap_finapbill");
        TaskDao.buildTaskEntry(ctx);
        TaskDao.addSubTaskEntry("main", 1, ok ? 1 : 0, ok ? 0 : 1, ctx);
        TaskDao.finishTaskEntry(ctx);
        TaskDao.updateTask(ctx);
    }
}
