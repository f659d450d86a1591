package org.galrerex.stone.commmon.exception;

/**
 * 业务异常
 * 未给出信息(或信息等于业务码)时, 异常处理按业务码及参数从国际化资源中取信息
 */
public class BusinessException extends RuntimeException {

    /** 业务码 **/
    private final int code;

    /** 国际化信息的参数 **/
    private final Object[] args;

    /** 返回给前端的数据 **/
    private final Object data;

    /**
     * @param code 业务码
     * @param args 国际化信息的参数
     */
    public BusinessException(int code, Object... args) {
        this(code, String.valueOf(code), args, null);
    }

    /**
     * @param code 业务码
     * @param message 信息, 为空时按业务码取国际化信息
     * @param args 国际化信息的参数
     * @param data 返回给前端的数据
     */
    public BusinessException(int code, String message, Object[] args, Object data) {
        super(message);
        this.code = code;
        this.args = args;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public Object[] getArgs() {
        return args;
    }

    public Object getData() {
        return data;
    }
}
