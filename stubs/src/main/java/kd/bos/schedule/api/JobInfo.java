/* Stand-in of the platform scheduler's job description: the setters the module calls, and the getters of the id, the
   task class and the params, the only values the stand-in scheduler (kd.bos.schedule.executor.JobClient) reads. */
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class JobInfo {
    private String runByLang;
    private long runByUserId;
    private JobType jobType;
    private LocaleString name;
    private String id;
    private String taskClassname;
    private String taskDefineId;
    private Map<String, Object> params;
    private String appId;
    private boolean runConcurrently;

    public void setRunByLang(String runByLang) {
        this.runByLang = runByLang;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setlName(LocaleString name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setTaskDefineId(String taskDefineId) {
        this.taskDefineId = taskDefineId;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }

    public String getId() {
        return id;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
