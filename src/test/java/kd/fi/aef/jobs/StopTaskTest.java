/*
 * Job 12: stopping a running archive task. The run uses upload way 4 with a handler that is the
 * repository's own (FPY) handler but sends the "stop" operation for the task at its first upload,
 * so the stop lands while the first of three batches runs, without timing.
 */
package kd.fi.aef.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.aef.JobRun;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.Result;
import kd.fi.aef.logic.output.impl.FPYDocumentServerHandler;
import kd.fi.aef.task.TaskDao;

class StopTaskTest {

    static final Long TASK = 5401L;

    /** Upload way 4 handler (system parameter ext_handleimpl_path): stops the task, then uploads. */
    public static class StopOnFirstUpload extends FPYDocumentServerHandler {
        @Override
        public Result uploadFile(FileUploadItem item) {
            OperationServiceHelper.executeOperate("stop", "aef_task", new Object[]{TASK}, OperateOption.create());
            return super.uploadFile(item);
        }
    }

    private static DynamicObject task(long id) {
        return JobRun.row("aef_task", "taskstatus,batchcount,batchokcount,percent,begintime,endtime,timespent",
                new QFilter("id", "=", id));
    }

    @Test
    void stopWhileRunningStopsTheRemainingBatches() throws Exception {
        Path out = JobRun.task(JobRun.data("stop-run.json"), "{\"taskId\":5401,\"taskEntityName\":\"aef_task\",\"pageId\":\"p1\"}");
        DynamicObject task = task(TASK);
        assertEquals("2", task.getString("taskstatus"));
        assertEquals(3, task.getInt("batchcount"));
        assertEquals(1, task.getInt("batchokcount"));
        assertEquals(33, task.getInt("percent"));
        // Only the batch that was running is recorded; the two later ones stopped before their unit.
        assertEquals(List.of("3"), JobRun.rows("aef_task", "taskentry.entrystatus", new QFilter("id", "=", TASK))
                .stream().map(r -> r.getString("taskentry.entrystatus")).toList());
        assertEquals(1, JobRun.rows("aef_acelre", "billid").size());
        try (Stream<Path> files = Files.walk(out.resolve("repository"))) {
            assertEquals(1, files.filter(f -> f.toString().endsWith(".pdf")).count());
        }
    }

    @Test
    void stopOperationStopsOnlyRunningTasks() {
        JobRun.op(JobRun.data("stop-run.json"), JobRun.newOut(), "aef_task", "stop", "{}", 5402L, 5403L);
        DynamicObject running = task(5402L);
        assertEquals("2", running.getString("taskstatus"));
        assertNotNull(running.getDate("endtime"));
        assertEquals(running.getDate("endtime").getTime() - running.getDate("begintime").getTime(), running.getLong("timespent"));
        DynamicObject finished = task(5403L);
        assertEquals("3", finished.getString("taskstatus"));
        assertNull(finished.getDate("endtime"));

        // Neither a last failed batch nor finishTask turns the stopped task failed or finished; a task that is
        // gone counts as stopped.
        ArchiveContext ctx = new ArchiveContext();
        ctx.setTaskEntityName("aef_task");
        ctx.setTaskId(5402L);
        ctx.setBatchcount(1);
        ctx.setBillType("ap_finapbill");
        assertTrue(TaskDao.isStopped(ctx));
        TaskDao.buildTaskEntry(ctx);
        TaskDao.failTaskEntry(ctx, "failed");
        TaskDao.updateTask(ctx);
        TaskDao.finishTask(5402L, "aef_task", new Date(0));
        DynamicObject task = task(5402L);
        assertEquals(List.of("2", running.getLong("timespent")), List.of(task.getString("taskstatus"), task.getLong("timespent")));
        ctx.setTaskId(1L);
        assertTrue(TaskDao.isStopped(ctx));
    }
}
