package org.galrerex.stone.stoneComEx.common.persist.base;

import java.util.List;
import java.util.Map;

import org.galrerex.stone.commmon.base.pagination.PaginationData;

/**
 * 定义基本的DAO操作接口
 */
public interface IBaseDAO<T, K> {
    /**
     * 通过模型示例，返回复合条件的<tt>T</tt>记录数.
     *
     * @param example 模型实例
     * @return 记录数
     */
    int countByCriteria(IModelExample example);

    /**
     * 增加一条记录
     *
     * @param record
     * @return
     */
    int add(T record);

    /**
     * 新增记录,忽略null或空串值.
     *
     * @param record
     * @return
     */
    int addSelective(T record);

    /**
     * 通过模型示例，返回复合条件的<tt>T</tt>列表
     *
     * @param example
     * @return 实例列表
     */
    List<T> getListByCriteria(IModelExample example);

    /**
     * @param statement
     * @param parameter
     * @return 实例列表
     * @Msg: 输入参数为map，以List<Map<String,Object>>的类型的返回符合条件的列表
     */
    List<Map<String, Object>> getListByMap(String statement, Object parameter);

    /**
     * 按主键查询实例
     *
     * @param id
     * @return T
     */
    T getByPrimaryKey(K id);

    /**
     * 通过模型示例，更新符合条件的记录，忽略record为空的字段更新
     *
     * @param record
     * @param example
     * @return 更新的条数
     */
    int editByCriteriaSelective(T record, IModelExample example);

    /**
     * 通过模型示例，更新符合条件的记录，不忽略null.
     *
     * @param record
     * @param example
     * @return
     */
    int editByCriteria(T record, IModelExample example);

    /**
     * 按主键修改实例，忽略null或空串值.
     *
     * @param record
     * @return
     */
    int editByPrimaryKeySelective(T record);

    /**
     * 按主键修改实例，不忽略null.
     *
     * @param record
     * @return
     */
    int editByPrimaryKey(T record);

    /**
     * 通过模型示例，返回复合条件的实例记录
     * 同时返回分页信息
     *
     * @param example
     * @param pageId  页号，从1开始
     * @param pageSize
     * @return 该页的模型列表
     */
    PaginationData<T> getByCriteria(IModelExample example, int pageId, int pageSize);

    /**
     * 通过模型示例，返回复合条件的实例记录
     * 同时返回分页信息
     *
     * @param example
     * @return 该页的模型列表
     */
    PaginationData<T> getByCriteria(IModelExample example, int pageId);

    /**
     * 按主键删除实例
     *
     * @param id
     * @return int
     */
    int deleteByPrimaryKey(K id);

    /**
     * 通过模型示例，删除复合条件的实例记录
     *
     * @param example
     * @return 删除的条数
     */
    int deleteByExample(IModelExample example);

    /**
     * <p/>
     * Description:  按主键更新或新增操作,忽略null或空串值.
     * 存在则进行更新,不存在，则增加
     * Other: 查询会多执行一次sql语句,该方法不适用于频繁操作的数据表
     */
    int updateOrAdd(T record, K id);

    /**
     * <p/>
     * Description: 主键检查, 仅当不存在此主键时，此时才新增实例
     */
    int checkWithAdd(T record, K id);

    /**
     * 通过模型示例，返回一个复合条件的最接近的一个实例记录，
     * 通常，存在多个复合条件的记录时，只需取一个即可
     *
     * @param example
     * @return T
     */
    T getModelByCriteria(IModelExample example);

    /**
     * 以列表形式返回复合条件的记录
     *
     * @param map
     * @return
     */
    List<T> queryListByMap(String statement, Object map);

    /**
     * 使用map方式，分页查询
     *
     * @param sel      如 findLotteryProjects，对应xml中实际的方法名
     * @param map      条件参数
     * @param pageId   第几页
     * @param pageSize 每页显示的记录数
     * @return
     */
    PaginationData<T> getByMapForInner(final String sel, final Map map, final int pageId, final int pageSize);

    int deleteBySql(String statement, Map map);

    int deleteBySql(String statement);

    /**
     * Description: 更新操作
     * @param statement
     * @param map
     * @return
     */
    int updateBySql(String statement, Map map);
}
