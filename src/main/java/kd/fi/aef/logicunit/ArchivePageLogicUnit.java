/*
 * Base of the logic units that only ArchivePageEngin builds. They extend the pipeline base
 * because the engine runs every unit through doAction, but each of them overrides doAction and
 * never enters the pipeline, so the pipeline hooks here do nothing.
 */
package kd.fi.aef.logicunit;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.RowResult;
import kd.fi.aef.logic.model.Attach;

/**
 * 归档页面逻辑单元基类
 */
public abstract class ArchivePageLogicUnit extends AbstractArchiveLogicUnit {

    @Override
    protected Map<String, ?> prePareMapData() {
        return Collections.emptyMap();
    }

    @Override
    protected List<?> prepareListData() {
        return Collections.emptyList();
    }

    @Override
    protected RowResult handleEachRowForMap(Object key, Object value) {
        return null;
    }

    @Override
    protected RowResult handleEachRowForList(Object row) {
        return null;
    }

    @Override
    protected List<Attach> getAttachments(RowResult result, ArchiveContext context) {
        return Collections.emptyList();
    }

    @Override
    protected List<Attach> getProcessAttachments(RowResult result, ArchiveContext context) {
        return Collections.emptyList();
    }
}
