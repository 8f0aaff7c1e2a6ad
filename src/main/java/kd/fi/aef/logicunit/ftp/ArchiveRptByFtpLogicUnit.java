/*
 * Archives a financial report (ledgers, journals, the asset card list) to the FTP server (upload
 * way 2). The report unit for the bill type does the work; the handler of the upload way sends its
 * files.
 */
package kd.fi.aef.logicunit.ftp;

import kd.fi.aef.logicunit.ArchiveByBillTypeLogicUnit;

/**
 * FTP账表归档
 */
public class ArchiveRptByFtpLogicUnit extends ArchiveByBillTypeLogicUnit {
}
