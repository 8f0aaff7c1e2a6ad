/* Stand-in of the platform scheduler's StopTask: the marker a task class declares when the scheduler may stop it.
   The stand-in scheduler never stops a running job; a task stops its own work (the archive engines poll the task
   row's status through TaskDao.isStopped). */
package kd.bos.schedule.api;

public interface StopTask {
}
