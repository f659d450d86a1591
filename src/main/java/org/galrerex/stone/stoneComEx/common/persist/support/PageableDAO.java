package org.galrerex.stone.stoneComEx.common.persist.support;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.galrerex.stone.commmon.base.pagination.PaginationData;
import org.galrerex.stone.stoneComEx.common.Constant;

/**
 * 描述: 分页查询
 */
public class PageableDAO {

    private final SqlSessionTemplate sqlSessionTemplate;

    public PageableDAO(SqlSessionTemplate sqlSessionTemplate) {
        this.sqlSessionTemplate = sqlSessionTemplate;
    }

    /**
     * @param pageSize 页大小
     * @return 页大小, 小于1时为默认页大小
     */
    public int getLimit(int pageSize) {
        return pageSize < 1 ? Constant.DEFAULT_PAGE_SIZE : pageSize;
    }

    /**
     * @param pageId 请求的页号
     * @param totalPages 总页数
     * @return 限定在 1..totalPages 之间的页号
     */
    public int getCurPageId(int pageId, int totalPages) {
        return Math.max(1, Math.min(pageId, totalPages));
    }

    /**
     * @return 此页第一条记录的偏移量
     */
    public int getOffset(int curPageId, int limit) {
        return (curPageId - 1) * limit;
    }

    /**
     * 使用map方式, 分页查询
     *
     * @param count count查询语句id, 为null时按select语句的记录数计
     * @param select 分页查询语句id
     * @param params 查询参数
     * @param pageId 第几页
     * @param pageSize 每页显示的记录条数
     * @param <E> 记录类型
     * @return 此页的数据
     */
    public <E> PaginationData<E> getByMap(String count, String select, Map<String, Object> params, int pageId, int pageSize) {
        long totalCount = count == null ? sqlSessionTemplate.selectList(select, params).size()
                : ((Number) sqlSessionTemplate.selectOne(count, params)).longValue();
        int limit = getLimit(pageSize);
        if (totalCount == 0) {
            return new PaginationData<>(Collections.<E>emptyList(), 1, limit, 0, 0L);
        }
        int totalPages = (int) Math.ceil(totalCount * 1.0 / limit);
        int curPageId = getCurPageId(pageId, totalPages);
        List<E> list = sqlSessionTemplate.selectList(select, params, new RowBounds(getOffset(curPageId, limit), limit));
        return new PaginationData<>(list, curPageId, limit, totalPages, totalCount);
    }
}
