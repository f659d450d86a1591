package org.galrerex.stone.stoneComEx.common;

/**
 * 常量
 */
public class Constant {

    /** 默认页号 **/
    public static final int DEFAULT_PAGE_NUM = 1;

    /** 默认页大小 **/
    public static final int DEFAULT_PAGE_SIZE = 10;

    /** 请求耗时超过此毫秒数时记录日志 **/
    public static final Integer DEFAULT_TIME_LOG = 1000;
}
