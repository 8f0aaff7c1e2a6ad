/*
 * Job 1: planning archive tasks with the fi_archive operation (no taskId): from the archive page's
 * choices for each archive type, and the automatic plan by range codes. Each new task in status 0
 * is queued and runs, so a planned task that was queued ends run (finished, or failed with the
 * run's "no data" message) while a task the plan itself failed keeps the plan's message.
 */
package kd.fi.aef.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.aef.JobRun;

class PlanTasksTest {

    private static final String NO_DATA = "暂无需要归档的数据。";
    private static final String NO_BOOK_DATA = "该账簿暂无需要归档的数据。";

    private static void plan(String optionJson) {
        JobRun.op(JobRun.data("plan-run.json"), JobRun.newOut(), "aef_archive", "fi_archive", optionJson);
    }

    /** Each task row of the entity as "org/period/tasktype/status/error". */
    private static List<String> tasks(String entity) {
        return JobRun.rows(entity, "org,filingperiod,tasktype,taskstatus,error").stream()
                .map(t -> t.getLong("org") + "/" + t.getLong("filingperiod") + "/" + t.getString("tasktype") + "/"
                        + t.getString("taskstatus") + "/" + t.getString("error"))
                .collect(Collectors.toList());
    }

    private static String day(DynamicObject row, String field) {
        return new SimpleDateFormat("yyyy-MM-dd").format(row.getDate(field));
    }

    @Test
    void pagePlanQueuesABillTaskPerOrg() {
        plan("{\"archievePage\":\"1\",\"archivetype\":\"bill\",\"archiveplan\":2001,\"orgs\":[100,101],"
                + "\"startdate\":\"2024-01-01\",\"enddate\":\"2024-01-31\",\"pageId\":\"p1\"}");
        assertEquals(List.of("100/0/1/3/", "101/0/1/4/" + NO_DATA), tasks("aef_task"));
        DynamicObject task = JobRun.row("aef_task", "wayid,startdate,enddate");
        assertEquals(List.of(2001L, "2024-01-01", "2024-01-31"), List.of(task.getLong("wayid"), day(task, "startdate"), day(task, "enddate")));
        assertEquals(List.of(9001L), JobRun.rows("aef_acelre", "billid").stream().map(r -> r.getLong("billid")).toList());
    }

    @Test
    void financePagePlanKeepsThePeriodsEachBookAllows() {
        plan("{\"archievePage\":\"1\",\"archivetype\":\"finance\",\"archiveplan\":2101,\"orgs\":[100,102],\"app_id\":\"gl\","
                + "\"booktype\":11,\"periodtype\":10,\"startperiod\":101,\"endperiod\":106,\"pageId\":\"p1\"}");
        // Org 100's book starts at 102 and is now at 105: 102 to 104 are queued, the rest fail at
        // once; org 102 has no book.
        String ran = "/1/4/" + NO_DATA;
        String none = "/1/4/" + NO_BOOK_DATA;
        assertEquals(List.of("100/101" + none, "100/102" + ran, "100/103" + ran, "100/104" + ran, "100/105" + none, "100/106" + none,
                "102/101" + none, "102/102" + none, "102/103" + none, "102/104" + none, "102/105" + none, "102/106" + none),
                tasks("aef_task"));
    }

    @Test
    void automaticPlanByRangeCodes() {
        // Range 3 is the book's current period, 1 the one before, 2 the one before that; a period
        // before the book's start, or an org without a book, gives a failed task with period 0.
        plan("{\"archivetype\":\"finance\",\"archiveplan\":2101,\"orgs\":[100,101,102],\"app_id\":\"gl\",\"airanges\":\"3,1,2\",\"pageId\":\"p1\"}");
        String ran = "/0/4/" + NO_DATA;
        String none = "/0/4/" + NO_BOOK_DATA;
        assertEquals(List.of("100/105" + ran, "100/104" + ran, "100/103" + ran, "101/106" + ran, "101/105" + ran, "101/0" + none,
                "102/0" + none), tasks("aef_task"));

        // For bills the range is a month: 1 the month before this one; an unknown code plans nothing.
        plan("{\"archivetype\":\"bill\",\"archiveplan\":2001,\"orgs\":[100],\"airanges\":\"1,9\",\"pageId\":\"p1\"}");
        assertEquals(List.of("100/0/0/4/" + NO_DATA), tasks("aef_task"));
        LocalDate month = LocalDate.now().minusMonths(1);
        DynamicObject task = JobRun.row("aef_task", "startdate,enddate");
        assertEquals(List.of(month.withDayOfMonth(1).toString(), month.withDayOfMonth(month.lengthOfMonth()).toString()),
                List.of(day(task, "startdate"), day(task, "enddate")));
    }

    @Test
    void taxAndReportFormPlans() {
        plan("{\"archievePage\":\"1\",\"archivetype\":\"tax\",\"archiveplan\":2002,\"orgs\":[100],"
                + "\"startdate\":\"2024-01-01\",\"enddate\":\"2024-01-31\",\"pageId\":\"p1\"}");
        assertEquals(List.of("100/0/1/3/"), tasks("aef_task_tax"));
        assertEquals(1, JobRun.rows("aef_acelre_tax", "id").size());

        // By scheme: one task per scheme entry and period, with the entry's range.
        plan("{\"archievePage\":\"1\",\"archivetype\":\"reportform\",\"archiveplan\":2301,\"bcmscene\":800,\"bcmfy\":810,"
                + "\"bcmperiod\":{\"820\":\"January\",\"821\":\"February\"},\"pageId\":\"p1\"}");
        String range = JobRun.row("aef_archivescheme", "entryentity.largesamplejson_tag", new QFilter("id", "=", 2301L)).getString("entryentity.largesamplejson_tag");
        assertEquals(List.of("2301/820/0/3/" + range, "2301/821/0/3/" + range), rptTasks());
        assertEquals(2, JobRun.rows("aef_acelre_rpt", "id").size());

        // From the report-form page: scheme 0, the page's range and attachment flag.
        plan("{\"mergeRptArchivePage\":\"1\",\"bcmscene\":800,\"bcmfy\":810,\"bcmperiod\":{\"821\":\"February\"},\"isneedattachfile\":\"1\","
                + "\"mergeRptArchiveRangeJsonInfo\":" + JSON.toJSONString(range) + ",\"pageId\":\"p1\"}");
        assertEquals(List.of("0/821/1/3/" + range), rptTasks());
    }

    private static List<String> rptTasks() {
        return JobRun.rows("aef_task_rpt", "wayid,bcmperiod,isneedattachfile,taskstatus,archiverange_tag").stream()
                .map(t -> t.getLong("wayid") + "/" + t.getLong("bcmperiod") + "/" + t.getString("isneedattachfile") + "/"
                        + t.getString("taskstatus") + "/" + t.getString("archiverange_tag"))
                .collect(Collectors.toList());
    }
}
