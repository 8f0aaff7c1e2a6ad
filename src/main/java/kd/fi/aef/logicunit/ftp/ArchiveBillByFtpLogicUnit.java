/*
 * Archives bills (plain bills, vouchers, asset cards, tax bills, e-statements) to the FTP server
 * (upload way 2). The unit for the bill type does the work; the handler of the upload way sends
 * its files.
 */
package kd.fi.aef.logicunit.ftp;

import kd.fi.aef.logicunit.ArchiveByBillTypeLogicUnit;

/**
 * FTP单据归档
 */
public class ArchiveBillByFtpLogicUnit extends ArchiveByBillTypeLogicUnit {
}
