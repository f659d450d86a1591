package org.galrerex.stone.stoneComEx.common.persist.base;

/**
 * 描述:
 * 模型对应的查询条件(Example)接口.
 * <li>T为Model Class,Example为命名与它对应的Class.</li>
 */
public interface IModelExample {

}
