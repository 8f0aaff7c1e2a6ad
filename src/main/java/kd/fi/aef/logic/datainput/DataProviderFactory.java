/*
 * Hands out the data providers of the logic units. The common provider only reads, so one shared
 * instance serves every caller and thread. The voucher provider keeps the state of one run, so
 * each call gives a new DefaultVoucherDataProvider.
 */
package kd.fi.aef.logic.datainput;

import kd.fi.aef.logic.datainput.impl.DefaultVoucherDataProvider;

/**
 * 数据提供者工厂
 */
public class DataProviderFactory {

    private static final DataProvider DATA_PROVIDER = new DataProvider();

    public static DataProvider getCurrentDataProvider() {
        return DATA_PROVIDER;
    }

    public static DataProvider getCurrentVoucherDataProvider() {
        return new DefaultVoucherDataProvider();
    }
}
