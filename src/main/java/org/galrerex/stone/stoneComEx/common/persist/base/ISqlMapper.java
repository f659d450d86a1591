package org.galrerex.stone.stoneComEx.common.persist.base;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 描述: 定义基本的Mapper操作接口
 */
public interface ISqlMapper<T, K> {
    /**
     * 通过模型示例，返回复合条件的T记录数.
     * @param example
     * @return
     */
    public int countByExample(IModelExample example);

    /**
     * 增加一条记录
     * @param record
     * @return
     */
    int insert(T record);

    /**
     * 新增记录,忽略null或空串值.
     * @param record
     * @return
     */
    int insertSelective(T record);

    /**
     * 通过模型示例，返回复合条件的T列表
     * @param example
     * @return
     */
    @SuppressWarnings("rawtypes")
    public List<T> selectByExample(IModelExample example);

    /**
     * 按主键查询实例
     * @param id
     * @return T
     */
    public T selectByPrimaryKey(K id);

    /**
     * 通过模型示例，更新符合条件的记录，忽略record为空的字段更新,即仅更新有值的字段
     * @param record
     * @param example
     * @return 更新的条数
     */
    int updateByExampleSelective(@Param("record") T record, @Param("example") IModelExample example);

    /**
     * 通过模型示例，更新符合条件的记录，不忽略null.
     * @param record
     * @param example
     * @return
     */
    int updateByExample(@Param("record") T record, @Param("example") IModelExample example);

    /**
     * 按主键修改实例，忽略null或空串值.
     * @param record
     * @return
     */
    public int updateByPrimaryKeySelective(T record);

    /**
     * 按主键修改实例，不忽略null.
     * @param record
     * @return
     */
    public int updateByPrimaryKey(T record);

}
