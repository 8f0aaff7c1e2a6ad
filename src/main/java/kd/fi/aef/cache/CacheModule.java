/*
 * The cache regions of the module. Each constant names one shared cache that CacheHelper hands
 * out: sysparam holds system parameter values for SysParamConfig, archive is the region the
 * archive logic units share.
 */
package kd.fi.aef.cache;

/**
 * 缓存模块
 */
public enum CacheModule {
    sysparam,
    archive
}
