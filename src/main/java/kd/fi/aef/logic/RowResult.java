/*
 * The outcome of handling one prepared row: the row's key (the bill id), whether the rest of the
 * pipeline should still handle it, and the archive record it produced. needHandle starts true,
 * so a row is handled unless the unit marks it otherwise; the archive object may stay null.
 */
package kd.fi.aef.logic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单行数据处理结果
 */
public class RowResult {

    //当前行的键（单据id）
    private Object currenKey;

    //是否需要后续处理（上传附件、收集档案）
    private boolean needHandle = true;

    //档案对象
    private DynamicObject archiveObject;

    public Object getCurrenKey() {
        return currenKey;
    }

    public void setCurrenKey(Object currenKey) {
        this.currenKey = currenKey;
    }

    public boolean isNeedHandle() {
        return needHandle;
    }

    public void setNeedHandle(boolean needHandle) {
        this.needHandle = needHandle;
    }

    public DynamicObject getArchiveObject() {
        return archiveObject;
    }

    public void setArchiveObject(DynamicObject archiveObject) {
        this.archiveObject = archiveObject;
    }
}
