/*
 * Holds what the tax archive hands to its description file. It has the shape of the voucher
 * output (bills, file descriptors keyed by Object, attachment lists keyed by Long and the upload
 * item), so it extends VoucherOutputData and only adds setBillFileNameMap, the name the tax unit
 * sets the file descriptors under; they are read back through getBillFileMap. In tccit mode the
 * bill list holds the declaration row maps instead of bills.
 */
package kd.fi.aef.logic.output.model;

import java.util.Map;

import kd.fi.aef.entity.FileDesc;

public class TaxBillOutputData extends VoucherOutputData {

    public void setBillFileNameMap(Map<Object, FileDesc> billFileMap) {
        this.billFileMap = billFileMap;
    }
}
