/*
 * Generic response envelope: a string business code, a text message and a typed data payload, set
 * and read through plain accessors. Nothing is validated or defaulted, so unset fields stay null.
 */
package org.galrerex.stone.commmon.base;

/**
 * 接口统一返回对象
 *
 * @param <T> 数据类型
 */
public class ResultVO<T> {

    /** 业务码 0表示正常 -1表示失败 **/
    private String code;

    /** 文字信息 **/
    private String message;

    /** 返回数据 **/
    private T data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
