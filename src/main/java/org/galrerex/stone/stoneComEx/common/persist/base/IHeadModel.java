package org.galrerex.stone.stoneComEx.common.persist.base;

/**
 * 描述: 模型标记接口
 */
public interface IHeadModel {

}
