/*
 * Archives consolidated reports (archive type reportform) to the FTP server (upload way 2) through
 * the report-form unit, whatever the bill type; the handler of the upload way sends its files.
 */
package kd.fi.aef.logicunit.ftp;

import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.unit.ArchiveReportFormLogicUnit;
import kd.fi.aef.logicunit.ArchiveByBillTypeLogicUnit;

/**
 * FTP报表归档
 */
public class ArchiveReportFormByFtpLogicUnit extends ArchiveByBillTypeLogicUnit {

    @Override
    protected AbstractArchiveLogicUnit getLogicUnit(ArchiveContext ctx) {
        return new ArchiveReportFormLogicUnit();
    }
}
