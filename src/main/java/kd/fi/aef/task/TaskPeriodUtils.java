/*
 * Works out which accounting periods an archive task covers for each organization, for the fixed
 * asset (fa), general ledger (gl) and cash (cas) apps that the operation's app_id variable
 * selects. getPeriodIdsAiExecute serves calls that do not come from the archive page. It reads
 * each org's book, takes the book's current period and asks getPreviousPeriod for the two periods
 * before it, returning per org a tuple of an entity name, a book-side id, the period type id and
 * (current, previous, one before previous). getPeriodIds serves the archive page: it lists the
 * bd_period ids between the chosen start and end periods, then narrows that list per org to the
 * range the org's book allows. Both entry points read the orgs as a Base64-serialized Set<Long>
 * from the option. Both return empty or null values per org when archivetype is not finance.
 */
package kd.fi.aef.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.common.util.JudgePageUtil;
import kd.fi.aef.common.util.SysParamConfig;

/**
 * Only static helpers; every map is built locally per call, so nothing but the logger is shared
 * between calls.
 */
public class TaskPeriodUtils {

    /**
     * Used only by getPreviousPeriod, which logs any query failure here and returns an empty map
     * instead of rethrowing.
     */
    private static final Log logger = LogFactory.getLog(TaskPeriodUtils.class);

    /**
     * 非归档页面调用时，按组织获取当前期间、上一期间和上上期间
     */
    public static Map<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>> getPeriodIdsAiExecute(OperateOption option) {
        // Archive-page calls are answered by getPeriodIds instead, so here they get an empty map
        // with no orgs at all.
        if(JudgePageUtil.isFromArchievePage(option)) {
            return Collections.emptyMap();
        }


        String orgIdsStr = option.getVariableValue("orgs");
        // The orgs variable is expected to hold a Base64-serialized Set<Long>; the type is not
        // checked.
        Set<Long> orgIds = SerializationUtils.deSerializeFromBase64(orgIdsStr);
        String archivetype = option.getVariableValue("archivetype");
        if (!"finance".equals(archivetype)) {
            // For any archive type other than finance every org still gets a key, but with an
            // all-null tuple.
            return orgIds.stream().collect(Collectors.toMap(k -> k, v -> new FourTuple<>(null, null, null, null)));
        }

        String appId = option.getVariableValue("app_id");

        Map<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>> periodIdsMap = new HashMap<>(16);

        //系统参数 控制账簿启用期间之后的期间选择
        boolean isControlPeriodSelect = SysParamConfig.getBoolean("controlperiodselect", true);

        // Only fa, gl and cas are handled; any other app_id returns an empty map even though the
        // orgs were read. The controlperiodselect parameter defaults to true when unset and
        // changes only the gl branch.
        if ("fa".equals(appId)) {
            periodIdsMap.putAll(getPeriodIds4Fa(orgIds,isControlPeriodSelect));
        } else if ("gl".equals(appId)) {
            periodIdsMap.putAll(getPeriodIds4Gl(orgIds,isControlPeriodSelect));
        } else if ("cas".equals(appId)) {
            periodIdsMap.putAll(getPeriodIds4Cas(orgIds,isControlPeriodSelect));
        }

        return periodIdsMap;
    }

    /**
     * 获取固定资产账簿（账面折旧）的期间
     */
    private static Map<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>> getPeriodIds4Fa(Collection<Long> orgids,boolean isControlPeriodSelect) {
        // An empty org set returns an empty map before any query, rather than null tuples.
        if (orgids.size() == 0) {
            return Collections.emptyMap();
        }

        //业务组织过滤条件
        QFilter orgF = new QFilter("org", "in", orgids);

        //是否启用过滤条件
        QFilter orgF2 = new QFilter("enable", "=", "1");

        // Only enabled asset books of the requested orgs are read; an org with several books
        // appears in several rows.
        DynamicObjectCollection assetbooks = QueryServiceHelper.query("fa_assetbook",
                "id,org.id orgid,depreuse.id depreuseid,depreuse.name depreusename,curperiod.id curperiodid," +
                        "startperiod.id startperiodid,periodtype.id periodtypeid",
                new QFilter[] { orgF, orgF2 });

        if (assetbooks.size() == 0) {
            // When no enabled book exists, every org gets an all-null tuple, the same shape as the
            // non-finance case.
            return orgids.stream().collect(Collectors.toMap(k -> k, v -> new FourTuple<>(null, null, null, null)));
        }

        Map<Long, Long> depreuseidMap = new HashMap<>(assetbooks.size());
        Map<Long, Long> periodtypeidMap = new HashMap<>(assetbooks.size());
        Map<Long, Long> startperiodidMap = new HashMap<>(assetbooks.size());
        Map<Long, Long> curperiodidMap = new HashMap<>(assetbooks.size());
        Map<Long, Set<Long>> curperiodidsMap = new HashMap<>(4);

        for (DynamicObject dynamicObject : assetbooks) {

            // Keeps only books whose depreciation use name equals the localized resource string,
            // so the match depends on the loaded language resource and not on an id.
            if (!ResManager.loadKDString("账面折旧", "ArchiveOpService_11", "fi-aef-opplugin")
                    .equals(dynamicObject.getString("depreusename"))) {
                continue;
            }

            long curperiodid = dynamicObject.getLong("curperiodid");
            long startperiodid = dynamicObject.getLong("startperiodid");
            // A book with no current period, or one still at its start period, is skipped; its org
            // then falls through to the defaults of the final mapping.
            if(curperiodid==0 || curperiodid == startperiodid) {
                continue;
            }

            long orgid = dynamicObject.getLong("orgid");
            long depreuseid = dynamicObject.getLong("depreuseid");
            long periodtypeid = dynamicObject.getLong("periodtypeid");

            // The org-keyed maps keep the last matching book when an org has several.
            // startperiodidMap is keyed by current period id, so orgs sharing a current period
            // share one start-period entry, and the later row wins.
            depreuseidMap.put(dynamicObject.getLong("orgid"), depreuseid);
            periodtypeidMap.put(dynamicObject.getLong("orgid"), periodtypeid);
            startperiodidMap.put(curperiodid, startperiodid);
            curperiodidMap.put(orgid, curperiodid);

            // Current periods are grouped by period type because getPreviousPeriod scans bd_period
            // once per type.
            Set<Long> curperiodids = curperiodidsMap.computeIfAbsent(periodtypeid, v -> new HashSet<>(4));
            curperiodids.add(curperiodid);
        }

        // false keeps adjustment periods out of the scan, so the previous periods reported for
        // fixed assets are regular periods.
        Map<Long, Tuple<Long, Long>> previousPeriodMap = getPreviousPeriod(curperiodidsMap, startperiodidMap, false);

        // Every requested org gets an entry. One with no usable book gets a null use id and type,
        // current period 0 and, since 0 is not a key of previousPeriodMap, null previous periods.
        return orgids.stream().collect(Collectors.toMap(k -> k, v -> {

            Long depreuseid = depreuseidMap.get(v);
            Long periodtypeid = periodtypeidMap.get(v);
            Long curperiodid = curperiodidMap.getOrDefault(v, 0L);

            Tuple<Long, Long> previousPeriod = previousPeriodMap.getOrDefault(curperiodid
                    , new Tuple<>(null, null));

            ThreeTuple<Long, Long, Long> period = new ThreeTuple<>(curperiodid, previousPeriod.item1, previousPeriod.item2);

            return new FourTuple<>("fa_depreuse", depreuseid, periodtypeid, period);
        }));
    }

    /**
     * Same flow as the fa variant, but on general ledger account books, with a fallback query and
     * an option to take the current period from today's date.
     */
    private static Map<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>> getPeriodIds4Gl(Collection<Long> orgids,boolean isControlPeriodSelect) {
        if (orgids.size() == 0) {
            return Collections.emptyMap();
        }

        //业务组织过滤条件
        QFilter orgF = new QFilter("org", "in", orgids);

        //'账簿类型'
        QFilter typeB = new QFilter("bookstype.accounttype", "=", "1");


        // The first pass reads only books whose book type has accounttype 1.
        DynamicObjectCollection bookDyos = QueryServiceHelper.query("gl_accountbook",
                "id,org.id orgid,bookstype.id bookstypeid,curperiod.id curperiodid,"
                        + "periodtype.id periodtypeid,startperiod.id startperiodid",
                new QFilter[] { orgF, typeB });

        if (bookDyos.size() == 0) {
            return orgids.stream().collect(Collectors.toMap(k -> k, v -> new FourTuple<>(null, null, null, null)));
        }

        Map<Long, Long> bookstypeidMap = new HashMap<>(bookDyos.size());
        Map<Long, Long> periodtypeidMap = new HashMap<>(bookDyos.size());
        Map<Long, Long> startperiodidMap = new HashMap<>(bookDyos.size());
        Map<Long, Long> curperiodidMap = new HashMap<>(bookDyos.size());
        Map<Long, Set<Long>> curperiodidsMap = new HashMap<>(4);

        for (DynamicObject bookDyo : bookDyos) {
            long curperiodid = bookDyo.getLong("curperiodid");
            long startperiodid = bookDyo.getLong("startperiodid");
            if(curperiodid==0 || curperiodid == startperiodid) {
                continue;
            }
            long orgid = bookDyo.getLong("orgid");
            long bookstypeid = bookDyo.getLong("bookstypeid");
            long periodtypeid = bookDyo.getLong("periodtypeid");

            bookstypeidMap.put(orgid, bookstypeid);
            periodtypeidMap.put(orgid, periodtypeid);
            startperiodidMap.put(curperiodid, startperiodid);
            curperiodidMap.put(orgid, curperiodid);

            Set<Long> curperiodids = curperiodidsMap.computeIfAbsent(periodtypeid, v -> new HashSet<>(4));
            curperiodids.add(curperiodid);
        }

        //未取到上述账簿的组织，不限账簿类型再查询一次，每个组织取第一个有效账簿
        Collection<Long> orgidsDiff = orgids.stream().filter(k -> !bookstypeidMap.containsKey(k))
                .collect(Collectors.toSet());

        // orgidsDiff is derived from bookstypeidMap, which holds only orgs whose type-1 book
        // passed the current-period check. An org whose type-1 book was skipped is therefore
        // retried here with any book type.
        if (orgidsDiff.size() > 0) {

            QFilter orgFDiff = new QFilter("org", "in", orgidsDiff);

            // The query has no ordering, so the book taken is the first row returned for the org
            // that has a current period past its start period; orgidsDiffed makes later rows of
            // that org be ignored.
            DynamicObjectCollection bookDyosDiff = QueryServiceHelper.query("gl_accountbook",
                    "id,org.id orgid,bookstype.id bookstypeid,curperiod.id curperiodid,"
                            + "periodtype.id periodtypeid,startperiod.id startperiodid",
                    new QFilter[] { orgFDiff });
            Collection<Long> orgidsDiffed = new HashSet<>(orgidsDiff.size());
            for (DynamicObject bookDyoDiff : bookDyosDiff) {

                long curperiodid = bookDyoDiff.getLong("curperiodid");
                long startperiodid = bookDyoDiff.getLong("startperiodid");
                if(curperiodid==0 || curperiodid == startperiodid) {
                    continue;
                }

                long orgid = bookDyoDiff.getLong("orgid");

                if(orgidsDiffed.contains(orgid)) {
                    continue;
                }
                orgidsDiffed.add(orgid);

                long bookstypeid = bookDyoDiff.getLong("bookstypeid");
                long periodtypeid = bookDyoDiff.getLong("periodtypeid");



                bookstypeidMap.put(orgid, bookstypeid);
                periodtypeidMap.put(orgid, periodtypeid);
                startperiodidMap.put(curperiodid, startperiodid);
                curperiodidMap.put(orgid, curperiodid);

                Set<Long> curperiodids = curperiodidsMap.computeIfAbsent(periodtypeid, v -> new HashSet<>(4));
                curperiodids.add(curperiodid);
            }

        }

        //不控制期间选择时，按当前日期取期间
        if(!isControlPeriodSelect) {
            //根据期间类型和当前日期计算当前期间，并清空启用期间
            curperiodidsMap.clear();
            // With controlperiodselect off, each book's current period is replaced by the period
            // containing today for its period type; passing true leaves adjustment periods in the
            // date query. Example: orgs A and B on period type 7 both get the type-7 period with
            // the highest id that covers today.
            curperiodidsMap.putAll(getPeriodByDate(new Date(), new HashSet<>(periodtypeidMap.values()),true));

            curperiodidMap.clear();
            periodtypeidMap.forEach((orgid,periodtypeid) ->{
                Set<Long> curperiodids = curperiodidsMap.get(periodtypeid);
                // getPeriodByDate returns a key for every requested type, so this get never yields
                // null. An empty set, meaning that no period covers today, gives current period 0.
                curperiodidMap.put(orgid, curperiodids.stream().findFirst().orElseGet(()->0L));
            });

            // With the start periods cleared, getPreviousPeriod no longer nulls out previous
            // periods that fall before a book's start period.
            startperiodidMap.clear();
        }

        // true lets adjustment periods count as previous periods for the general ledger.
        Map<Long, Tuple<Long, Long>> previousPeriodMap = getPreviousPeriod(curperiodidsMap, startperiodidMap,true);

        // An org with no book at all gets a null current period; the HashMap lookup with null
        // finds no entry, so the null default tuple is used.
        return orgids.stream().collect(Collectors.toMap(k -> k, v -> {

            Long bookstypeid = bookstypeidMap.get(v);
            Long periodtypeid = periodtypeidMap.get(v);
            Long curperiodid = curperiodidMap.get(v);

            Tuple<Long, Long> previousPeriod = previousPeriodMap.getOrDefault(curperiodid
                    , new Tuple<>(null, null));

            ThreeTuple<Long, Long, Long> period = new ThreeTuple<>(curperiodid, previousPeriod.item1, previousPeriod.item2);

            // Here the second element is the account book type id, which the first element names
            // as bd_accountbookstype.
            return new FourTuple<>("bd_accountbookstype", bookstypeid, periodtypeid, period);
        }));
    }

    /**
     * Cash variant: reads the cash management initialization record instead of a book, keeps only
     * records whose initialization is finished, and ignores controlperiodselect.
     */
    private static Map<Long, FourTuple<String, Long, Long, ThreeTuple<Long, Long, Long>>> getPeriodIds4Cas(Collection<Long> orgids,boolean isControlPeriodSelect) {
        if (orgids.size() == 0) {
            return Collections.emptyMap();
        }

        QFilter orgQFilter = new QFilter("org", "in", orgids);
        QFilter isFinishInitQFilter = new QFilter("isfinishinit", "=", true);
        DynamicObjectCollection bookDynObjs = QueryServiceHelper.query("cas_cashmgtinit",
                "id,org.id orgid,startperiod.id startperiodid, currentperiod.id currentperiodid, periodtype.id periodtypeid",
                new QFilter[] { orgQFilter, isFinishInitQFilter });

        if (bookDynObjs.size() == 0) {
            return orgids.stream().collect(Collectors.toMap(k -> k, v -> new FourTuple<>(null, null, null, null)));
        }

        Map<Long, Long> periodtypeidMap = new HashMap<>(bookDynObjs.size());
        Map<Long, Long> startperiodidMap = new HashMap<>(bookDynObjs.size());
        Map<Long, Long> curperiodidMap = new HashMap<>(bookDynObjs.size());
        Map<Long, Set<Long>> curperiodidsMap = new HashMap<>(4);

        for (DynamicObject bookDynObj : bookDynObjs) {

            // On this record the field is currentperiod rather than curperiod; the same skip rule
            // applies.
            long curperiodid = bookDynObj.getLong("currentperiodid");
            long startperiodid = bookDynObj.getLong("startperiodid");
            if(curperiodid==0 || curperiodid == startperiodid) {
                continue;
            }
            long orgid = bookDynObj.getLong("orgid");
            long periodtypeid = bookDynObj.getLong("periodtypeid");

            periodtypeidMap.put(orgid, periodtypeid);
            startperiodidMap.put(curperiodid, startperiodid);
            curperiodidMap.put(orgid, curperiodid);

            Set<Long> curperiodids = curperiodidsMap.computeIfAbsent(periodtypeid, v -> new HashSet<>(4));
            curperiodids.add(curperiodid);
        }

        // Adjustment periods are excluded, as in the fa variant.
        Map<Long, Tuple<Long, Long>> previousPeriodMap = getPreviousPeriod(curperiodidsMap, startperiodidMap, false);

        // Orgs without a finished record get a null period type, a null current period and null
        // previous periods; the first two tuple elements are always an empty string and null.
        return orgids.stream().collect(Collectors.toMap(k -> k, v -> {

            Long periodtypeid = periodtypeidMap.get(v);
            Long curperiodid = curperiodidMap.get(v);

            Tuple<Long, Long> previousPeriod = previousPeriodMap.getOrDefault(curperiodid
                    , new Tuple<>(null, null));

            ThreeTuple<Long, Long, Long> period = new ThreeTuple<>(curperiodid, previousPeriod.item1, previousPeriod.item2);
            //核算表示未使用
            return new FourTuple<>("", null, periodtypeid, period);
        }));
    }

    /**
     * 获取每个当前期间的上一期间和上上期间
     * @param isContainAdjustPeriod 是否包含调整期间
     */
    private static Map<Long, Tuple<Long, Long>> getPreviousPeriod(
            Map<Long, Set<Long>> curPeriodIdsMap,Map<Long, Long> startperiodMap,boolean isContainAdjustPeriod) {
        // Returns, for every current period id in curPeriodIdsMap, its previous period and the one
        // before it. An empty input returns an empty map without any query.
        if (curPeriodIdsMap.size() == 0) {
            return Collections.emptyMap();
        }

        try {
            String entityName = "bd_period";
            String selector = "id";

            Map<Long, Tuple<Long, Long>> resultMap = new HashMap<>();

            for (Map.Entry<Long, Set<Long>> entry : curPeriodIdsMap.entrySet()) {
                Long periodtypeid = entry.getKey();
                Set<Long> curPeriodIds = entry.getValue();
                // The query's upper bound is the largest current id of this type, so one
                // descending scan reaches every current period of the type.
                Long curPeriodIdMax = curPeriodIds.stream().max(Long::compareTo).orElse(0L);

                Map<Long, Integer> beforePeriodCountMap = new HashMap<>(curPeriodIds.size());
                Map<Long, Long> beforePeriodMap = new HashMap<>(curPeriodIds.size());
                Map<Long, Integer> bbeforePeriodCountMap = new HashMap<>(curPeriodIds.size());
                Map<Long, Long> bbeforePeriodMap = new HashMap<>(curPeriodIds.size());

                List<QFilter> filters = new ArrayList<>(3);
                QFilter filterDate = new QFilter("id", "<=", curPeriodIdMax);
                QFilter filterType = new QFilter("periodtype.id", "=", periodtypeid);
                // When isContainAdjustPeriod is true, this filter is built but not added, so both
                // regular and adjustment periods are read; when false, only non-adjustment periods
                // are read.
                QFilter filterAdjust = new QFilter("isadjustperiod", "=", isContainAdjustPeriod);
                filters.add(filterDate);
                filters.add(filterType);
                if(!isContainAdjustPeriod) {
                    filters.add(filterAdjust);
                }

                // Descending id order is treated as reverse period order, so each row after a
                // current period stands one step earlier.
                DynamicObjectCollection coll = QueryServiceHelper.query(entityName, selector,
                        filters.toArray(new QFilter[0]), "id desc");

                //按期间倒序遍历，计数器记录距当前期间还差几期
                for (DynamicObject dynamicObject : coll) {
                    // A current period starts a previous counter at 1 and an earlier counter at 2;
                    // each later row first settles counters at 1 and lowers counters at 2.
                    // Example: rows 105, 104, 103 with current period 105: at 105 both counters
                    // start, at 104 the previous becomes 104 and the other drops to 1, at 103 the
                    // one before previous becomes 103.
                    long periodid = dynamicObject.getLong("id");

                    // Settling runs before the current row registers, so a current period never
                    // becomes its own previous. If the next row is also a current period, it is
                    // recorded for the first one and also starts its own counters.
                    for (Map.Entry<Long, Integer> beforePeriodCount : beforePeriodCountMap.entrySet()) {
                        if (beforePeriodCount.getValue() == 1 && !beforePeriodMap.containsKey(beforePeriodCount.getKey())) {
                            beforePeriodCount.setValue(0);
                            beforePeriodMap.put(beforePeriodCount.getKey(), periodid);
                        }
                    }
                    if (!beforePeriodCountMap.containsKey(periodid) && curPeriodIds.contains(periodid)) {
                        beforePeriodCountMap.put(periodid, 1);
                    }

                    for (Map.Entry<Long, Integer> bbeforePeriodCount : bbeforePeriodCountMap.entrySet()) {
                        if (bbeforePeriodCount.getValue() == 1 && !bbeforePeriodMap.containsKey(bbeforePeriodCount.getKey())) {
                            bbeforePeriodCount.setValue(0);
                            bbeforePeriodMap.put(bbeforePeriodCount.getKey(), periodid);
                        }
                        else if (bbeforePeriodCount.getValue() == 2) {
                            bbeforePeriodCount.setValue(1);
                        }
                    }
                    if (!bbeforePeriodCountMap.containsKey(periodid) && curPeriodIds.contains(periodid)) {
                        bbeforePeriodCountMap.put(periodid, 2);
                    }

                    // Stops once every current period of the type has both results. A current
                    // period missing from the rows, such as an adjustment period when those are
                    // excluded, never registers, so the scan then reads every row.
                    if (beforePeriodMap.size() == curPeriodIds.size()
                            && bbeforePeriodMap.size() == curPeriodIds.size()) {
                        break;
                    }
                }

                // Unresolved positions default to 0L. With a known start period, any result below
                // it, 0 included, becomes null. Example: start 103, previous 104 and earlier 103
                // give (104, 103); start 104 gives (104, null).
                resultMap.putAll(curPeriodIds.stream().collect(Collectors.toMap(v -> v, v -> {
                    Long startperiod = startperiodMap.get(v);
                    Long beforePeriod = beforePeriodMap.getOrDefault(v, 0L);
                    Long bbeforePeriod = bbeforePeriodMap.getOrDefault(v, 0L);
                    // Without a start period, as in gl with controlperiodselect off, the values
                    // are returned unchanged, 0L defaults included.
                    if (startperiod == null) {
                        return new Tuple<>(beforePeriod, bbeforePeriod);
                    }

                    return new Tuple<>(beforePeriod < startperiod ? null : beforePeriod, bbeforePeriod < startperiod ? null : bbeforePeriod);
                })));
            }
            return resultMap;
        } catch (Exception e) {
            // Any failure discards the partial resultMap; callers then see null previous periods
            // for every org.
            logger.error(e);
        }

        return Collections.emptyMap();
    }

    /**
     * 按日期获取各期间类型下的期间
     * @param includeAdjust 是否包含调整期间
     */
    private static Map<Long,Set<Long>> getPeriodByDate(Date date,Collection<Long> periodTypes, Boolean includeAdjust){

        // A null date yields an empty set for every requested type without a query.
        if (Objects.isNull(date)) {
            return periodTypes.stream().collect(Collectors.toMap(v -> v,v->Collections.emptySet()));
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Moving the time to 23:59:59 of the same day also matches a period whose begin date falls
        // later that day.
        c.set(Calendar.HOUR_OF_DAY,23);
        c.set(Calendar.MINUTE,59);
        c.set(Calendar.SECOND,59);
        c.set(Calendar.MILLISECOND,0);

        List<QFilter> filters = new ArrayList<>(4);
        QFilter beginDateFilter = new QFilter("beginDate", "<=", c.getTime());
        QFilter endDateFilter = new QFilter("enddate", ">=", c.getTime());
        QFilter periodTypeFilter = new QFilter("periodtype", "in", periodTypes);
        QFilter adjustFilter = new QFilter("isadjustperiod", "=", includeAdjust);
        filters.add(beginDateFilter);
        filters.add(endDateFilter);
        filters.add(periodTypeFilter);
        // includeAdjust true adds no adjustment-period condition, so both kinds match; false keeps
        // only non-adjustment periods.
        if(!includeAdjust) {
            filters.add(adjustFilter);
        }

        Map<Long,Set<Long>> resultMap = new HashMap<>(periodTypes.size());
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_period",
                "id,periodtype.id,periodyear,periodnumber",
                filters.toArray(new QFilter[0]), "id desc");

        // Rows arrive in descending id order, so for each type only the first row, the highest id
        // covering the date, is kept, as a one-element set.
        for (DynamicObject period : coll){
            long periodtypeid = period.getLong("periodtype.id");
            if(!resultMap.containsKey(periodtypeid)) {
                resultMap.put(periodtypeid, Collections.singleton(period.getLong("id")));
            }
        }

        // Every requested type gets a key, with an empty set when no period covers the date.
        return periodTypes.stream().collect(Collectors.toMap(v -> v, v -> resultMap.getOrDefault(v, Collections.emptySet())));
    }

    /**
     * Archive-page entry: returns the selected period ids and, per org, the subset that org's book
     * allows.
     */
    public static Tuple<List<Long>, Map<Long, List<Long>>> getPeriodIds(OperateOption option) {
        if(!JudgePageUtil.isFromArchievePage(option)) {
            // Calls not from the archive page get an empty list and an empty map.
            return new Tuple<>(Collections.emptyList(), Collections.emptyMap());
        }

        String orgIdsStr = option.getVariableValue("orgs");
        Set<Long> orgIds = SerializationUtils.deSerializeFromBase64(orgIdsStr);
        String archivetype = option.getVariableValue("archivetype");
        if (!"finance".equals(archivetype)) {
            // For non-finance archives the overall list is empty and every org maps to an empty
            // list.
            return new Tuple<>(Collections.emptyList(), orgIds.stream().collect(Collectors.toMap(orgId -> orgId, orgId -> Collections.emptyList())));
        }

        String appId = option.getVariableValue("app_id");
        // startperiod, endperiod and periodtype must be present as numeric strings; Long.parseLong
        // throws otherwise.
        Long startPeriodId = Long.parseLong(option.getVariableValue("startperiod"));
        Long endPeriod = Long.parseLong(option.getVariableValue("endperiod"));
        Long periodTypeId = Long.parseLong(option.getVariableValue("periodtype"));

        // The id list is built once and then filtered per org by the branch that matches app_id;
        // any other app id keeps the list but gets an empty map.
        List<Long> periodIds = getPeriodIds(appId, startPeriodId, endPeriod, periodTypeId);

        Map<Long, List<Long>> periodIdsMap = new HashMap<>(16);

        if ("fa".equals(appId)) {
            periodIdsMap.putAll(getPeriodIds4Fa(option, orgIds, periodTypeId, periodIds));
        } else if ("gl".equals(appId)) {
            periodIdsMap.putAll(getPeriodIds4Gl(option, orgIds, periodTypeId, periodIds));
        } else if ("cas".equals(appId)) {
            periodIdsMap.putAll(getPeriodIds4Cas(option, orgIds, periodTypeId, periodIds));
        }

        return new Tuple<>(periodIds, periodIdsMap);
    }

    /**
     * Reads the bd_period ids of the given type from startPeriodId to endPeriod inclusive, in
     * ascending id order.
     */
    private static List<Long> getPeriodIds(String appId, Long startPeriodId, Long endPeriod, Long periodTypeId) {
        List<Long> periodIds = new ArrayList<>();

        String algoKey = "kd.fi.aef.task.TaskPeriodUtils.getPeriodIds";
        // For gl the fourth filter slot is null, so no adjustment-period condition is built; for
        // other apps adjustment periods are excluded. try-with-resources closes the DataSet once
        // the ids are copied into the list.
        try (DataSet set = QueryServiceHelper.queryDataSet(algoKey, "bd_period", "id",
                new QFilter[] { new QFilter("id", ">=", startPeriodId),
                        new QFilter("id", "<=", endPeriod),
                        new QFilter("periodtype", "=", periodTypeId),
                        //总账包含调整期间，其他应用排除调整期间
                        "gl".equals(appId) ? null : new QFilter("isadjustperiod", "=", false) }, "id")) {

            for (Row row : set) {
                periodIds.add(row.getLong("id"));
            }
        }

        return periodIds;
    }

    /**
     * Fixed-asset archive list per org, taken from the asset book of the chosen depreciation use
     * and period type.
     */
    private static Map<Long, List<Long>> getPeriodIds4Fa(OperateOption option, Set<Long> orgIds, Long periodTypeId,
                                                         List<Long> periodIds) {
        Map<Long, List<Long>> periodIdsMap = new HashMap<>(16);

        String selectField = "org.id orgid,startperiod.id startperiodid,curperiod.id curperiodid";
        List<QFilter> filters = new ArrayList<>(5);
        // The depreciation use comes from the fadepreuse variable, which must be a present numeric
        // string.
        filters.add(new QFilter("depreuse", "=",
                Long.valueOf(Long.parseLong(option.getVariableValue("fadepreuse")))));
        filters.add(new QFilter("periodtype", "=", periodTypeId));
        filters.add(new QFilter("org", "in", orgIds));

        String entityName = "fa_assetbook";
        DynamicObjectCollection assetbooks = QueryServiceHelper.query(entityName, selectField,
                filters.toArray(new QFilter[2]));
        // archivefainitfincard defaults to false when unset.
        boolean archivefainitfincard = SysParamConfig.getBoolean("archivefainitfincard", false);
        for (DynamicObject assetbook : assetbooks) {
            Long orgId = assetbook.getLong("orgid");
            long startperiodid = assetbook.getLong("startperiodid");
            long curperiodid = assetbook.getLong("curperiodid");
            // An org whose book has no current period, or is still at its start period, gets an
            // empty list. An org with no matching book gets no key at all.
            if(curperiodid==0 || curperiodid == startperiodid) {
                periodIdsMap.put(orgId, Collections.emptyList());
                continue;
            }

            //包含启用期间且参数开启时，追加初始建卡期间（0）
            List<Long> splitByOrg = periodIds.stream()
                    .filter(periodId -> periodId>=assetbook.getLong("startperiodid")
                            && periodId<assetbook.getLong("curperiodid"))
                    .collect(Collectors.toList());
            // Example: selected ids 101 to 106 with start 102 and current 105 give [102, 103,
            // 104]. With archivefainitfincard on, 102 is in the list, so 0 is appended, giving
            // [102, 103, 104, 0].
            if (splitByOrg.contains(assetbook.getLong("startperiodid")) && archivefainitfincard) {
                splitByOrg.add(0L);
            }

            // If an org has several matching books, the later row overwrites the earlier one.
            periodIdsMap.put(orgId, splitByOrg);
        }

        return periodIdsMap;
    }

    /**
     * General ledger archive list per org, taken from the account book of the booktype from the
     * option.
     */
    private static Map<Long, List<Long>> getPeriodIds4Gl(OperateOption option, Set<Long> orgIds, Long periodTypeId,
                                                         List<Long> periodIds) {
        Map<Long, List<Long>> periodIdsMap = new HashMap<>(16);

        String selectField = "org.id orgid,startperiod.id startperiodid,curperiod.id curperiodid";
        List<QFilter> filters = new ArrayList<>(5);
        // The booktype variable must be a present numeric string.
        filters.add(new QFilter("bookstype", "=",
                Long.valueOf(Long.parseLong(option.getVariableValue("booktype")))));
        filters.add(new QFilter("periodtype", "=", periodTypeId));
        filters.add(new QFilter("org", "in", orgIds));

        String entityName = "gl_accountbook";
        DynamicObjectCollection bookDyos = QueryServiceHelper.query(entityName, selectField,
                filters.toArray(new QFilter[2]));

        //系统参数 控制账簿启用期间之后的期间选择
        boolean isControlPeriodSelect = SysParamConfig.getBoolean("controlperiodselect", true);

        for (DynamicObject bookDyo : bookDyos) {
            Long orgId = bookDyo.getLong("orgid");
            long startperiodid = bookDyo.getLong("startperiodid");
            long curperiodid = bookDyo.getLong("curperiodid");
            if(curperiodid==0 || curperiodid == startperiodid) {
                periodIdsMap.put(orgId, Collections.emptyList());
                continue;
            }

            //系统参数选择月结期间时,控制是否可以选择账簿启用期间之后的期间
            periodIdsMap.put(orgId, periodIds.stream()
                    .filter(periodId -> {
                        // With controlperiodselect on (the default), the window runs from the
                        // start period to just before the current period; with it off, only the
                        // lower bound applies. Example: ids 101 to 106, start 102 and current 105
                        // give [102, 103, 104] when on and [102, 103, 104, 105, 106] when off.
                        if (isControlPeriodSelect) {
                            return periodId >= bookDyo.getLong("startperiodid") && periodId < bookDyo.getLong("curperiodid");
                        }
                        return periodId >= bookDyo.getLong("startperiodid");
                    })
                    .collect(Collectors.toList()));
        }

        return periodIdsMap;
    }

    /**
     * Cash archive list per org. Unlike getPeriodIds4Cas for the other entry point, no
     * isfinishinit filter is applied, so any record whose current period is past its start period
     * counts.
     */
    private static Map<Long, List<Long>> getPeriodIds4Cas(OperateOption option, Set<Long> orgIds, Long periodTypeId,
                                                          List<Long> periodIds) {
        Map<Long, List<Long>> periodIdsMap = new HashMap<>(16);

        String selectField = "org.id orgid,startperiod.id startperiodid,currentperiod.id currentperiodid";
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("periodtype", "=", periodTypeId));
        filters.add(new QFilter("org", "in", orgIds));

        String entityName = "cas_cashmgtinit";
        DynamicObjectCollection bookDynObjs = QueryServiceHelper.query(entityName, selectField,
                filters.toArray(new QFilter[2]));

        for (DynamicObject bookDynObj : bookDynObjs) {
            Long orgId = bookDynObj.getLong("orgid");
            long startperiodid = bookDynObj.getLong("startperiodid");
            long currentperiodid = bookDynObj.getLong("currentperiodid");
            if(currentperiodid==0 || currentperiodid == startperiodid) {
                periodIdsMap.put(orgId, Collections.emptyList());
                continue;
            }

            // Same window as fa, from the start period up to but not including the current one,
            // without the extra 0 entry.
            periodIdsMap.put(orgId, periodIds.stream()
                    .filter(periodId -> periodId>=bookDynObj.getLong("startperiodid")
                            && periodId<bookDynObj.getLong("currentperiodid"))
                    .collect(Collectors.toList()));
        }
        return periodIdsMap;
    }

}
