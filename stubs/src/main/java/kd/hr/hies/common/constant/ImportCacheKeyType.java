// Stand-in for the platform class kd.hr.hies.common.constant.ImportCacheKeyType, written from this project's calls.
package kd.hr.hies.common.constant;

public enum ImportCacheKeyType {
    IMPORT,
    EXPORT
}
