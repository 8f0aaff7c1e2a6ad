/*
 * Archives bills (plain bills, vouchers, asset cards, tax bills, e-statements) to the image server
 * (upload way 1). The unit for the bill type does the work; the handler of the upload way sends
 * its files.
 */
package kd.fi.aef.logicunit.dowjones;

import kd.fi.aef.logicunit.ArchiveByBillTypeLogicUnit;

/**
 * 道可维斯单据归档
 */
public class ArchiveBillByDowJonesLogicUnit extends ArchiveByBillTypeLogicUnit {
}
