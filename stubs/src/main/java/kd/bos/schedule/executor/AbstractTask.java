/* Stand-in of the platform scheduler's task base: a job's task class overrides execute, which the scheduler
   (JobClient) calls with the dispatching request context and the job's params. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
