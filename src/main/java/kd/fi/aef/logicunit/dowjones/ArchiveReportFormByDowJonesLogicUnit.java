/*
 * Archives consolidated reports (archive type reportform) to the image server (upload way 1)
 * through the report-form unit, whatever the bill type; the handler of the upload way sends its
 * files.
 */
package kd.fi.aef.logicunit.dowjones;

import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.unit.ArchiveReportFormLogicUnit;
import kd.fi.aef.logicunit.ArchiveByBillTypeLogicUnit;

/**
 * 道可维斯报表归档
 */
public class ArchiveReportFormByDowJonesLogicUnit extends ArchiveByBillTypeLogicUnit {

    @Override
    protected AbstractArchiveLogicUnit getLogicUnit(ArchiveContext ctx) {
        return new ArchiveReportFormLogicUnit();
    }
}
