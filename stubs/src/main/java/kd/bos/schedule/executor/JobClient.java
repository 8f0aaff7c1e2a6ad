/* Stand-in of the platform scheduler's client: dispatch queues the job and runs it on the scheduler's background
   thread (one thread, jobs run one after another in dispatch order). The job runs in a copy of the request context
   of the thread that dispatched it: its task class (taskClassname, an AbstractTask) is instantiated and its
   execute(context, params) called. awaitAll lets the stand-in's launcher wait until every dispatched job has ended,
   jobs dispatched by running jobs included, and tells which of them ended in an exception. */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    private static final Log LOGGER = LogFactory.getLog(JobClient.class);

    /** At most one thread, which ends when idle for a second. */
    private static final ExecutorService WORKER = new ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "standin-scheduler");
                t.setDaemon(true);
                return t;
            });
    private static final Object LOCK = new Object();
    private static int pending;
    private static final List<String> FAILED = new ArrayList<>();

    public static void dispatch(JobInfo job) {
        final RequestContext captured = RequestContext.get().copy();
        synchronized (LOCK) {
            pending++;
        }
        WORKER.execute(() -> {
            try {
                RequestContext ctx = captured.copy();
                RequestContext.set(ctx);
                AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
                task.execute(ctx, job.getParams());
            } catch (Throwable e) {
                LOGGER.error("job " + job.getId() + " (" + job.getTaskClassname() + ") failed", e);
                synchronized (LOCK) {
                    FAILED.add(job.getId() + " (" + job.getTaskClassname() + "): " + e);
                }
            } finally {
                RequestContext.set(null);
                synchronized (LOCK) {
                    pending--;
                    LOCK.notifyAll();
                }
            }
        });
    }

    /**
     * Stand-in machinery: blocks until no dispatched job is queued or running, and returns the jobs that ended in
     * an exception since the last call.
     */
    public static List<String> awaitAll() throws InterruptedException {
        synchronized (LOCK) {
            while (pending > 0) {
                LOCK.wait();
            }
            List<String> failed = new ArrayList<>(FAILED);
            FAILED.clear();
            return failed;
        }
    }
}
