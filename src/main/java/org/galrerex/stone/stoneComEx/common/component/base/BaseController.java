package org.galrerex.stone.stoneComEx.common.component.base;

import org.galrerex.stone.commmon.base.ResultVO;

/**
 * controller 基类
 */
public class BaseController {

    /**
     * 封装返回对象
     *
     * @param code 业务码 0表示正常 -1表示失败
     * @param msg 文字信息
     * @param data 数据
     * @param <T> 数据类型
     * @return ResultVO
     */
    public <T> ResultVO<T> getResultVO(String code, String msg, T data) {
        ResultVO<T> vo = new ResultVO<>();
        vo.setCode(code);
        vo.setMessage(msg);
        vo.setData(data);
        return vo;
    }
}
