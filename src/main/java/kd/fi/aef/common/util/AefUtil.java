/*
 * Collects the bills linked to vouchers or to a single bill, keyed by bill type, and can narrow
 * them to the voucher's organization. Voucher lookups start from the ai_daptracker rows of the
 * vouchers. They can be widened with upstream bills, downstream bills or configured dirty-target
 * bills, and bank journals generated from the vouchers. The two isolate methods are meant to run
 * on those results afterwards. They keep only bills whose archive-org field holds the voucher org,
 * and only when the isolation bill parameter is on. The single-bill lookup walks the link-up tree
 * recursively and caches table-id-to-entity lookups for the duration of one call.
 */
package kd.fi.aef.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.ext.fi.fa.business.util.FiBillParamUtil;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 联查单据工具类
 */
public class AefUtil {

    /**
     * 根据参数判断是否需要按创建组织隔离联查单据
     * @param linkUpBills
     * @return
     */
    public static Map<String, Set<Long>> getLinkUpBillsIsolateByOrg(long voucherOrgId, Map<String, Set<Long>>  linkUpBills) {
        // An org id of 0 means there is nothing to compare against, so the input is returned
        // unfiltered.
        if(voucherOrgId == 0) {
            return linkUpBills;
        }

        // Null or empty input is returned as the same object, which may be null.
        if(linkUpBills==null || linkUpBills.size()==0) {
            return linkUpBills;
        }

        // The isolation switch is a bill parameter. Filtering happens only when the org is
        // non-zero, the input is non-empty and this switch is on; otherwise the caller gets its
        // own map back.
        boolean isolateByOrg = FiBillParamUtil.getBooleanValue("83bfebc8000002ac", "/T89/HOQNVSV", "fi.aef.archive.voucher.linkupbills.isolatebyorg", null);
        if(!isolateByOrg) {
            return linkUpBills;
        }

        // The result is always a new map and the input map is left unmodified.
        Map<String, Set<Long>>  newLinkUpBills = new HashMap<>(linkUpBills.size());
        for(Map.Entry<String, Set<Long>> entry : linkUpBills.entrySet()) {
            String billType = entry.getKey();
            Set<Long> ids = entry.getValue();
            // Types with a null or empty id set get no key in the result.
            if(ids==null || ids.size()==0) {
                continue;
            }

            // The org field comes from the archive-org configuration for the type first, then
            // falls back to the entity's main org field.
            Map<String, String> billType2ArchiveOrgCfgFieldMap = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billType));
            String archiveOrg = billType2ArchiveOrgCfgFieldMap.get(billType);
            if(StringUtils.isEmpty(archiveOrg)) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
                archiveOrg = type.getMainOrg();
            }
            // With no org field to compare, the type cannot be filtered, so all its ids are kept.
            if(StringUtils.isEmpty(archiveOrg)) {
                newLinkUpBills.computeIfAbsent(billType, k -> new HashSet<>()).addAll(ids);
                continue;
            }

            //根据单据类型,档案组织字段加载缓存中的单据
            Map<Object, DynamicObject> queryLindUpBills = BusinessDataServiceHelper.loadFromCache(ids.toArray(), billType);

            //过滤档案组织和当前凭证组织一致的单据
            for(Map.Entry<Object, DynamicObject> billEntry : queryLindUpBills.entrySet()) {
                // Only bills returned by the cache load are checked, so ids that fail to load are
                // dropped, as are bills whose org field is empty.
                DynamicObject archiveOrgObj = billEntry.getValue().getDynamicObject(archiveOrg);
                if (archiveOrgObj == null) {
                    continue;
                }
                long linkBillMainOrgId = archiveOrgObj.getLong("id");
                // Example: voucher org 100, bills A with org 100 and B with org 200; only A is
                // kept. If no bill of a type matches, the type gets no key.
                if(voucherOrgId == linkBillMainOrgId){
                    newLinkUpBills
                        .computeIfAbsent(billType, k -> new HashSet<>())
                        .add((Long)billEntry.getValue().getPkValue());
                }
            }
        }
        return newLinkUpBills;
    }



    /**
     * 根据参数判断是否需要按创建组织隔离联查单据
     * @param linkUpBills
     * @return
     */
    public static Map<Long, Map<String, Set<Long>>> getLinkUpBillsByVoucherIdIsolateByOrg(long voucherOrgId, Map<Long, Map<String, Set<Long>>>  linkUpBills) {
        // Same filtering as the method above, applied to each inner type-to-ids map while keeping
        // the outer key, with the same three early returns.
        if(voucherOrgId == 0) {
            return linkUpBills;
        }

        if(linkUpBills==null || linkUpBills.size()==0) {
            return linkUpBills;
        }

        boolean isolateByOrg = FiBillParamUtil.getBooleanValue("83bfebc8000002ac", "/T89/HOQNVSV", "fi.aef.archive.voucher.linkupbills.isolatebyorg", null);
        if(!isolateByOrg) {
            return linkUpBills;
        }

        // A new map is built; an outer key survives only if at least one of its types keeps at
        // least one bill.
        Map<Long, Map<String, Set<Long>>>  newLinkUpBills = new HashMap<>(linkUpBills.size());
        for(Map.Entry<Long, Map<String, Set<Long>>> linkUpBillsEntry : linkUpBills.entrySet()) {
            Long sourceBillId = linkUpBillsEntry.getKey();
            Map<String, Set<Long>> targetBills = linkUpBillsEntry.getValue();

            // Each inner map is iterated directly, so every outer value must be non-null.
            for(Map.Entry<String, Set<Long>> entry : targetBills.entrySet()) {
                String billType = entry.getKey();
                Set<Long> ids = entry.getValue();
                if(ids==null || ids.size()==0) {
                    continue;
                }

                Map<String, String> billType2ArchiveOrgCfgFieldMap = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billType));
                String archiveOrg = billType2ArchiveOrgCfgFieldMap.get(billType);
                if (StringUtils.isEmpty(archiveOrg)) {
                    MainEntityType type = EntityMetadataCache.getDataEntityType(billType);
                    archiveOrg = type.getMainOrg();
                }
                if (StringUtils.isEmpty(archiveOrg)) {
                    // Unfilterable types are copied whole under the same outer key.
                    newLinkUpBills.computeIfAbsent(sourceBillId, k-> new HashMap<>(16)).computeIfAbsent(billType, k -> new HashSet<>(10)).addAll(ids);
                    continue;
                }

                //根据单据类型,档案组织字段加载缓存中的单据
                Map<Object, DynamicObject> queryLindUpBills = BusinessDataServiceHelper.loadFromCache(ids.toArray(), billType);

                //过滤档案组织和当前凭证组织一致的单据
                for (Map.Entry<Object, DynamicObject> billEntry : queryLindUpBills.entrySet()) {
                    DynamicObject archiveOrgObj = billEntry.getValue().getDynamicObject(archiveOrg);
                    if (archiveOrgObj == null) {
                        continue;
                    }
                    long linkBillMainOrgId = archiveOrgObj.getLong("id");
                    // Matching bills are added under their outer key and bill type. Non-matching
                    // bills are dropped just as in the flat variant.
                    if (voucherOrgId == linkBillMainOrgId) {
                        newLinkUpBills
                            .computeIfAbsent(sourceBillId, k -> new HashMap<>())
                            .computeIfAbsent(billType, k -> new HashSet<>())
                            .add((Long) billEntry.getValue().getPkValue());
                    }
                }
            }
        }
        return newLinkUpBills;
    }
    /**
     * 获取联查单据
     *
     * @param ids
     * @return
     */
    public static Map<Long, Map<String, Set<Long>>> getLinkUpBills(Set<Long> ids) {
        // ids are voucher ids. The result is keyed by voucher id, then bill type, then bill ids.
        QFilter voucherIdf = new QFilter("voucherid", "in", ids);
        DynamicObjectCollection dyos = QueryServiceHelper.query("ai_daptracker", "billtype,sourcebillid,voucherid", new QFilter[]{voucherIdf});
        // 记账单据-凭证
        Map<Long, Map<String, Set<Long>>> map = new HashMap<>(20);
        // Two system switches: adding upstream bills defaults to on, adding all downstream bills
        // defaults to off.
        boolean isFindSourceBills = SysParamConfig.getBoolean("findSourceBills",true);
        boolean isFindTargetBills = SysParamConfig.getBoolean("findTargetBills",false);
        for (DynamicObject dyo : dyos) {
            Long voucherId = dyo.getLong("voucherid");
            String billType = dyo.getString("billtype");
            // Each tracker row first contributes its own source bill under its type, so a voucher
            // always gets an entry even if later steps skip.
            Long sourceBillId = dyo.getLong("sourcebillid");
            // 凭证关联的业务单据
            map.computeIfAbsent(voucherId, value -> new HashMap<>()).computeIfAbsent(billType, v -> new HashSet<>()).add(sourceBillId);

            // Upstream bills are fetched per tracker row, one tracker call per row, and merged
            // into that voucher's types.
            if (isFindSourceBills) {
                // 任一业务单据的上游单据
                Map<String, HashSet<Long>> sourceTypeBillIdMap = BFTrackerServiceHelper.findSourceBills(billType, new Long[]{sourceBillId});
                for (Map.Entry<String, HashSet<Long>> sourceEntry : sourceTypeBillIdMap.entrySet()) {
                    map.computeIfAbsent(voucherId, value -> new HashMap<>()).computeIfAbsent(sourceEntry.getKey(), v -> new HashSet<>()).addAll(sourceEntry.getValue());
                }
            }

            // With the downstream switch on, every downstream bill is added. Otherwise only
            // downstream bills of entity types listed in an enabled aef_dirttarget configuration
            // for the source type are added.
            if (isFindTargetBills) {
                // 任一业务单据的下游单据
                Map<String, HashSet<Long>> targetTypeBillIdMap = BFTrackerServiceHelper.findTargetBills(billType, new Long[]{sourceBillId});
                for (Map.Entry<String, HashSet<Long>> targetEntry : targetTypeBillIdMap.entrySet()) {
                    map.computeIfAbsent(voucherId, value -> new HashMap<>()).computeIfAbsent(targetEntry.getKey(), v -> new HashSet<>()).addAll(targetEntry.getValue());
                }
            } else {
                // 取出目标脏数据配置代表的业务单据 通过凭证id -- billtype(源)可以获取到对应的dirt表的数据
                QFilter qFilter = new QFilter("billtype","=",billType);
                qFilter.and(new QFilter("enable", "=", "1"));
                // Missing or disabled configuration skips only the downstream step for this row;
                // the bills already added stay.
                DynamicObject dirttarget = BusinessDataServiceHelper.loadSingleFromCache("aef_dirttarget", "id,dirttargetscope", qFilter.toArray());
                if (dirttarget == null) {
                    continue;
                }
                // billType 对应下游所有单据 因为dirt表是一对多的 先根据billtype 找到对应的dirt表数据 在根据凭证的业务单据id找到对应的下游单据
                DynamicObjectCollection dirttargetscopes = dirttarget.getDynamicObjectCollection("dirttargetscope");
                // The configured target entity numbers come from the scope entries' basedata id
                // field. An empty set skips this row.
                Set<String> entityNumbers = dirttargetscopes.stream()
                        .map(dirttargetscope->dirttargetscope.getString("fbasedataid_id"))
                        .collect(Collectors.toSet());
                if(entityNumbers.size() == 0){
                    continue;
                }
                // 业务单据的下游单据
                Map<Long, List<BFRow>> targetTypeBillIdMap = BFTrackerServiceHelper.findDirtTargetBills(billType, new Long[]{sourceBillId});
                // The downstream result is keyed by source bill id, so only rows for this source
                // bill are read.
                List<BFRow> dirtBills = targetTypeBillIdMap.get(sourceBillId);
                if(dirtBills == null || dirtBills.isEmpty()){
                    continue;
                }
                for (BFRow bfRow : dirtBills) {
                    BFRowId rowId = bfRow.getId();
                    // Each downstream row's table id is resolved to its entity number. The row's
                    // bill id is added under that entity number only if the configuration lists
                    // it.
                    TableDefine tableDefine = EntityMetadataCache.loadTableDefine(rowId.getTableId());
                    String entityNumber = tableDefine.getEntityNumber();
                    if(entityNumbers.contains(entityNumber)){
                        // 对方单据是脏数据配置的单据
                        map.computeIfAbsent(voucherId, value -> new HashMap<>()).computeIfAbsent(entityNumber, v -> new HashSet<>()).add(rowId.getBillId());
                    }
                }
            }
        }
        // 查银行引用是否有内容
        QFilter bankQfilter1 = new QFilter("sourcebilltype", "=", "gl_voucher");
        // Bank journals whose source is gl_voucher with an id among the given vouchers are added
        // under "cas_bankjournal". This runs whatever the switches are, so a voucher with only
        // bank journals still gets an entry.
        QFilter bankQfilter2 = new QFilter("sourcebillid", "in", ids);
        DynamicObjectCollection bankdyos = QueryServiceHelper.query("cas_bankjournal", "sourcebilltype,sourcebillid,id", new QFilter[]{bankQfilter1,bankQfilter2});
        for (DynamicObject dyo : bankdyos) {
            // 凭证的下游银行日记账
            map.computeIfAbsent(dyo.getLong("sourcebillid"), value -> new HashMap<>()).computeIfAbsent("cas_bankjournal", v -> new HashSet<>()).add(dyo.getLong("id"));
        }
        return map;
    }

    /**
     * 查询ids所关联的主单据
     *
     * @param ids
     * @return
     */
    public static Map<String, Set<Long>> getMainBills(Set<Long> ids) {
        // Uses the same tracker query as getLinkUpBills but ignores the voucher. It merges the
        // direct source bills of all given vouchers by bill type, with no upstream, downstream or
        // bank journal lookups.
        QFilter voucherIdf = new QFilter("voucherid", "in", ids);
        DynamicObjectCollection dyos = QueryServiceHelper.query("ai_daptracker", "billtype,sourcebillid,voucherid", new QFilter[]{voucherIdf});
        // 记账单据-凭证
        Map<String, Set<Long>> map = new HashMap<>(20);
        for (DynamicObject dyo : dyos) {
            Long voucherId = dyo.getLong("voucherid");
            String billType = dyo.getString("billtype");
            Long sourceBillId = dyo.getLong("sourcebillid");
            map.computeIfAbsent(billType, v -> new HashSet<>()).add(sourceBillId);
        }
        return map;
    }


    /**
     * Collects every node of one bill's link-up tree, at any depth, grouped by entity number.
     */
    public static Map<String, Set<Long>> getLinkUpForCommonBills(String billType, Long billId) {
        Map<String, Set<Long>> map = new HashMap<>();
        // 全局缓存
        Map<Long, String> typeCache = new HashMap<>();
        List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(billType, "", new Long[]{billId});
        getChildNodes(map, linkUpNodes, typeCache);
        return map;
    }

    private static void getChildNodes(Map<String, Set<Long>> map, List<BFRowLinkUpNode> linkUpNodes, Map<Long, String> typeCache) {
        for (BFRowLinkUpNode node : linkUpNodes) {
            BFRowId rowId = node.getRowId();
            // 查询实体标识
            String entityNumber = findType(rowId, typeCache);
            // Both branches record the node; a node that has source nodes is also descended into
            // depth-first.
            if (node.findAllSourceNodes() == null || node.findAllSourceNodes().isEmpty()) {
                // 末级数据
                putDataToMap(map, entityNumber, node.getRowId());
            } else {
                putDataToMap(map, entityNumber, node.getRowId());
                getChildNodes(map, node.findAllSourceNodes(), typeCache);
            }
        }
    }

    private static void putDataToMap(Map<String, Set<Long>> map, String entityNumber, BFRowId rowId) {
        // Bill ids are held in a set, so a bill reached through several paths is stored once.
        if (map.containsKey(entityNumber)) {
            map.get(entityNumber).add(rowId.getBillId());
        } else {
            Set<Long> set = new HashSet<>();
            set.add(rowId.getBillId());
            map.put(entityNumber, set);
        }
    }

    private static String findType(BFRowId rowId, Map<Long, String> typeCache) {
        // A null row id is looked up under table id 0.
        long tableId = 0;
        if (rowId != null) {
            tableId = rowId.getMainTableId();
        }
        String type = null;
        // A cache hit avoids loading the table definition again; a miss loads it and stores the
        // entity number.
        if (typeCache.containsKey(tableId)) {
            type = typeCache.get(tableId);
        } else {
            TableDefine tableDefine = ConvertMetaServiceHelper.loadTableDefine(tableId);
            type = tableDefine.getEntityNumber();
            typeCache.put(tableId, type);
        }
        return type;
    }
    /**
     * 获取联查关联单据快速版,只取凭证的直接上游单据
     * @param voucherIds
     * @return
     */
    public static Map<String, Set<Long>> getVoucherLinkUpBillsInFast(Set<Long> voucherIds) {
        // Fast variant: only the vouchers' direct source bills from the tracker, merged across all
        // vouchers by bill type, with no other lookups or org filtering.
        QFilter voucherIdf = new QFilter("voucherid", "in", voucherIds);
        DynamicObjectCollection dyos = QueryServiceHelper.query("ai_daptracker", "billtype,sourcebillid", new QFilter[]{voucherIdf});
        Map<String, Set<Long>> groupedBill = groupDirectUpStreamBill(dyos);
        return groupedBill;
    }

    private static Map<String, Set<Long>> groupDirectUpStreamBill(DynamicObjectCollection dyos) {
        Map<String, Set<Long>> groupedBill = new HashMap<>();
        // Rows of the same bill type share one set, so repeated source bill ids collapse.
        dyos.forEach((dyo) -> {
            String billType = dyo.getString("billtype");
            groupedBill.computeIfAbsent(billType, (value) -> {
                return new HashSet<>();
            }).add(dyo.getLong("sourcebillid"));
        });
        return groupedBill;
    }

}
