package org.galrerex.stone.stoneComEx.common.persist.base;

/**
 * 描述: 由子类指定对应的 MyBatis Mapper 接口, 语句id为 "Mapper接口全名.语句名"
 */
public abstract class AbstractBaseMapper {

    /**
     * @return 对应的 Mapper 接口, 可为 null
     */
    public abstract Class<?> getMapperClass();

    public String getFullMapperId(MapperIdType mapperIdType) {
        return getFullMapperId(mapperIdType.getStatement());
    }

    public String getFullMapperId(String statement) {
        return getMapperClass().getName() + "." + statement;
    }
}
