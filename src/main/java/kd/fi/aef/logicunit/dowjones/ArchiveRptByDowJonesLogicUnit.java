/*
 * Archives a financial report (ledgers, journals, the asset card list) to the image server (upload
 * way 1). The report unit for the bill type does the work; the handler of the upload way sends its
 * files.
 */
package kd.fi.aef.logicunit.dowjones;

import kd.fi.aef.logicunit.ArchiveByBillTypeLogicUnit;

/**
 * 道可维斯账表归档
 */
public class ArchiveRptByDowJonesLogicUnit extends ArchiveByBillTypeLogicUnit {
}
