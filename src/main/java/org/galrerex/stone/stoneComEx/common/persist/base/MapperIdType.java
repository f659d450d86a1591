/*
 * Enumerates the basic MyBatis statement names. Each constant's string is the part appended after
 * a mapper interface name to form a full statement id.
 */
package org.galrerex.stone.stoneComEx.common.persist.base;

/**
 * 描述: 基本操作对应的 Mapper 语句id, 与 {@link ISqlMapper} 的方法名一致
 */
public enum MapperIdType {
    Insert("insert"),
    InsertSelective("insertSelective"),
    SelectByExample("selectByExample"),
    SelectByPrimaryKey("selectByPrimaryKey"),
    UpdateByExampleSelective("updateByExampleSelective"),
    UpdateByExample("updateByExample"),
    UpdateByPrimaryKeySelective("updateByPrimaryKeySelective"),
    UpdateByPrimaryKey("updateByPrimaryKey"),
    DeleteByPrimaryKey("deleteByPrimaryKey"),
    DeleteByExample("deleteByExample");

    private final String statement;

    MapperIdType(String statement) {
        this.statement = statement;
    }

    /**
     * The value is matched case-sensitively against mapper statement names; for example, Insert
     * yields "insert".
     */
    public String getStatement() {
        return statement;
    }
}
