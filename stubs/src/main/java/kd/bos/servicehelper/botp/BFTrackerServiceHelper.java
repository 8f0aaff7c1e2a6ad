/* Stand-in of the platform's bill-link tracker (BOTP). Links are rows of the store's entity "botp_link", one per
   link from a source bill to a target bill made from it: sourceentity, sourceid, targetentity, targetid. Table ids
   are the schema's "tableId" of each entity. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.StoreLinkNode;
import standin.StoreTable;

public class BFTrackerServiceHelper {

    private static final String LINK = "botp_link";
    private static final String COLUMNS = "sourceentity,sourceid,targetentity,targetid";

    /** entity -> ids of the bills the given bills were made from (one step up). */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> found = new HashMap<>();
        for (DynamicObject link : links("target", entity, ids)) {
            found.computeIfAbsent(link.getString("sourceentity"), k -> new HashSet<>()).add(link.getLong("sourceid"));
        }
        return found;
    }

    /** entity -> ids of the bills made from the given bills (one step down). */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> found = new HashMap<>();
        for (DynamicObject link : links("source", entity, ids)) {
            found.computeIfAbsent(link.getString("targetentity"), k -> new HashSet<>()).add(link.getLong("targetid"));
        }
        return found;
    }

    /** given bill id -> one row per bill made from it (getId() the target, getSId() the given bill). */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entity, Long[] ids) {
        Map<Long, List<BFRow>> found = new LinkedHashMap<>();
        for (DynamicObject link : links("source", entity, ids)) {
            found.computeIfAbsent(link.getLong("sourceid"), k -> new ArrayList<>()).add(row(link));
        }
        return found;
    }

    /** given bill id -> one row per bill it was made from (getId() the given bill, getSId() the source). */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entity, Long[] ids) {
        Map<Long, List<BFRow>> found = new LinkedHashMap<>();
        for (DynamicObject link : links("target", entity, ids)) {
            found.computeIfAbsent(link.getLong("targetid"), k -> new ArrayList<>()).add(row(link));
        }
        return found;
    }

    /** One node per given bill, each with the tree of bills it was made from. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] ids) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (Long id : ids) {
            nodes.add(node(entity, id, new HashSet<>()));
        }
        return nodes;
    }

    private static BFRowLinkUpNode node(String entity, long id, HashSet<String> path) {
        List<BFRowLinkUpNode> sources = new ArrayList<>();
        if (path.add(entity + "#" + id)) {
            for (DynamicObject link : links("target", entity, new Long[] {id})) {
                sources.add(node(link.getString("sourceentity"), link.getLong("sourceid"), new HashSet<>(path)));
            }
        }
        return new StoreLinkNode(rowId(entity, id), sources);
    }

    /** The links whose source (or target) is one of the given bills of that entity. */
    private static List<DynamicObject> links(String side, String entity, Long[] ids) {
        QFilter filter = new QFilter(side + "entity", "=", entity);
        filter.and(new QFilter(side + "id", "in", Arrays.asList(ids)));
        return QueryServiceHelper.query(LINK, COLUMNS, filter.toArray(), "id");
    }

    private static BFRow row(DynamicObject link) {
        BFRow row = new BFRow();
        BFRowId target = row.getId();
        target.setBillId(link.getLong("targetid"));
        target.setMainTableId(StoreTable.idOf(link.getString("targetentity")));
        row.setSId(rowId(link.getString("sourceentity"), link.getLong("sourceid")));
        return row;
    }

    private static BFRowId rowId(String entity, long id) {
        BFRowId rowId = new BFRowId();
        rowId.setBillId(id);
        rowId.setMainTableId(StoreTable.idOf(entity));
        return rowId;
    }
}
