/*
 * Maps a constant to the servlet request attribute holding the original URI after an error
 * forward.
 */
package org.galrerex.stone.stoneComEx.common.exception.servlet;

/**
 * 错误转发时 request 中的属性
 */
public enum ServletErrorEnum {
    /** 原始请求地址 **/
    URL("javax.servlet.error.request_uri");

    private final String typeName;

    ServletErrorEnum(String typeName) {
        this.typeName = typeName;
    }

    public String getTypeName() {
        return typeName;
    }
}
