/*
 * Base of the units for upload ways 1 (image server) and 2 (FTP). They have no data flow of their
 * own: doAction picks the existing logic unit for the context, in the same order as
 * ArchiveEngineImpl.getLogicUnit (archive type tax, then the bill type, with plain bills last),
 * and runs it on the same context. The chosen unit looks up the document-server handler of the
 * context's upload way, so that handler decides where the files go.
 */
package kd.fi.aef.logicunit;

import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.logic.AbstractArchiveLogicUnit;
import kd.fi.aef.logic.unit.ArchiveCasReportLogicUnit;
import kd.fi.aef.logic.unit.ArchiveCommonBillLogicUnit;
import kd.fi.aef.logic.unit.ArchiveFaRptCardReportLogicUnit;
import kd.fi.aef.logic.unit.ArchiveFacardfinLogicUnit;
import kd.fi.aef.logic.unit.ArchiveGeneralledgerLogicUnit;
import kd.fi.aef.logic.unit.ArchiveGeneralledgerLogicUnitNew;
import kd.fi.aef.logic.unit.ArchiveReportFormLogicUnit;
import kd.fi.aef.logic.unit.ArchiveSubledgerLogicUnit;
import kd.fi.aef.logic.unit.ArchiveTaxBillLogicUnit;
import kd.fi.aef.logic.unit.ArchiveVoucherLogicUnit;
import kd.fi.aef.logic.unit.ElecstatementWithVATinvoice;

/**
 * 按单据类型选择逻辑单元
 */
public abstract class ArchiveByBillTypeLogicUnit extends ArchivePageLogicUnit {

    @Override
    public void doAction(ArchiveContext ctx) throws Exception {
        getLogicUnit(ctx).doAction(ctx);
    }

    protected AbstractArchiveLogicUnit getLogicUnit(ArchiveContext ctx) {
        String billType = ctx.getBillType();
        // 税单
        if ("tax".equals(ctx.getArchieveType())) {
            return new ArchiveTaxBillLogicUnit();
        }
        // 凭证
        if ("gl_voucher".equals(billType)) {
            return new ArchiveVoucherLogicUnit();
        }
        // 总账
        if ("gl_rpt_generalledger".equals(billType)) {
            return ctx.isSupportGeneralledgerNew() ? new ArchiveGeneralledgerLogicUnitNew() : new ArchiveGeneralledgerLogicUnit();
        }
        // 明细账
        if ("gl_rpt_subledger".equals(billType)) {
            return new ArchiveSubledgerLogicUnit();
        }
        // 固定资产卡片
        if ("fa_card_fin".equals(billType)) {
            return new ArchiveFacardfinLogicUnit();
        }
        // 报表
        if ("aef_rpt".equals(billType)) {
            return new ArchiveReportFormLogicUnit();
        }
        // 现金（银行）日记账
        if ("cas_bankjournalformrpt".equals(billType) || "cas_cashjournalformrpt".equals(billType)) {
            return new ArchiveCasReportLogicUnit();
        }
        // 固定资产-折旧卡片统计报表
        if ("fa_rpt_card".equals(billType)) {
            return new ArchiveFaRptCardReportLogicUnit();
        }
        // 电子对账单
        if ("bei_elecstatement".equals(billType)) {
            return new ElecstatementWithVATinvoice();
        }
        // 常规单据
        return new ArchiveCommonBillLogicUnit();
    }
}
