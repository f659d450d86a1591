/*
 * Generic base for MyBatis DAOs. Most operations call SqlSessionTemplate with a statement id that
 * getFullMapperId builds from a MapperIdType or a caller's name. countByCriteria instead goes
 * through the typed mapper proxy. Paged queries first run a count, then fetch one page with
 * RowBounds, and use PageableDAO to derive the limit, the current page and the offset. Only the
 * constructor taking a SqlSessionTemplate creates pageableDAO and the mapper, so paging and
 * countByCriteria depend on that constructor having been used. Subclasses can adjust affected-row
 * counts through handleCount.
 */
package org.galrerex.stone.stoneComEx.common.persist.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.Assert;
import org.galrerex.stone.commmon.base.pagination.PaginationData;
import org.galrerex.stone.commmon.util.ValueUtils;
import org.galrerex.stone.stoneComEx.common.Constant;
import org.galrerex.stone.stoneComEx.common.persist.support.PageableDAO;

/**
 * 描述:  定义抽象的基本MyBatis DAO操作
 */
public abstract class AbstractBaseMapperDAO<T, K> extends AbstractBaseMapper implements IBaseDAO<T, K> {

    /**
     * Named after the runtime subclass, so debug lines show the concrete DAO.
     */
    protected final Logger log = LogManager.getLogger(this.getClass());
    private SqlSessionTemplate sqlSessionTemplate;

    /**
     * Sets only the template; unlike the constructor, it creates neither pageableDAO nor the
     * mapper.
     */
    public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
        this.sqlSessionTemplate = sqlSessionTemplate;
    }

    public AbstractBaseMapperDAO() {
    }

    /**
     * The template is assigned first because the next two steps read it back; the mapper proxy is
     * built only when getMapperClass returns a class.
     */
    public AbstractBaseMapperDAO(SqlSessionTemplate sqlSessionTemplate) {
        this.sqlSessionTemplate = sqlSessionTemplate;
        this.pageableDAO = new PageableDAO(this.getSqlSessionTemplate());
        if (null != getMapperClass()) {
            this.mapper = (ISqlMapper<T, K>) getSqlSessionTemplate().getMapper(getMapperClass());
        }
    }

    /**
     * 获取会话。
     *
     * @return {@link SqlSessionTemplate}
     */
    public final SqlSessionTemplate getSqlSessionTemplate() {
        return sqlSessionTemplate;
    }

    private ISqlMapper<T, K> mapper;

    /**
     * 返回当前DAO对应的Mapper。
     */
    protected final ISqlMapper<T, K> getSqlMapper() {
        return this.mapper;
    }

    /**
     * @Msg: 获取class的类名字符串
     * @param clazz
     * @return
     */
    protected String getClassName(Class clazz) {
        return clazz.getName();
    }

    @Override
    public int countByCriteria(IModelExample example) {
        // Goes through the mapper proxy rather than a statement id, so it needs the mapper built
        // in the constructor.
        return getSqlMapper().countByExample(example);
    }

    @Override
    public int add(T record) {
        Assert.notNull(record, "AbstractBaseMapperDAO.add(record) : 传入的record参数不能为null.");
        // The affected-row count from the insert is passed through handleCount, as every update in
        // this class also is.
        int count = this.getSqlSessionTemplate().insert(getFullMapperId(MapperIdType.Insert), record);

        return handleCount(count);
    }

    @Override
    public int addSelective(T record) {
        Assert.notNull(record, "AbstractBaseMapperDAO.addSelective(record) : 传入的record参数不能为null.");
        int count = this.getSqlSessionTemplate().insert(getFullMapperId(MapperIdType.InsertSelective), record);

        return handleCount(count);
    }

    @Override
    public List<T> getListByCriteria(IModelExample example) {
        List<T> results = this.getSqlSessionTemplate().selectList(getFullMapperId(MapperIdType.SelectByExample), example);
        // A null or empty result becomes the shared immutable empty list, so callers must not add
        // to it.
        if (results == null || results.size() == 0) {
            return Collections.emptyList();
        }
        log.debug(results.size() + "条记录符合条件.");
        return results;
    }

    @Override
    public List<Map<String, Object>> getListByMap(final String statement, final Object parameter) {
        @SuppressWarnings("unchecked")
        final List<Map<String, Object>> results = this.getSqlSessionTemplate().selectList(statement, parameter);
        if (results == null || results.size() == 0) {
            return Collections.emptyList();
        }
        log.debug(results.size() + "条记录符合条件.");
        return results;
    }

    @Override
    public T getByPrimaryKey(K id) {
        // selectOne returns null when no row matches and throws when more than one matches.
        return this.getSqlSessionTemplate().selectOne(getFullMapperId(MapperIdType.SelectByPrimaryKey), id);
    }

    @Override
    public int editByCriteriaSelective(T record, IModelExample example) {
        Assert.notNull(record, "AbstractBaseMapperDAO.editByCriteriaSelective(record,example) : 传入的record参数不能为null.");
        // The keys "record" and "example" match the @Param names on
        // ISqlMapper.updateByExampleSelective; a null example is left out of the map.
        Map map = new HashMap();
        map.put("record", record);
        if (example != null) {
            map.put("example", example);
        }
        return handleEdit(MapperIdType.UpdateByExampleSelective, map);
    }

    @Override
    public int editByCriteria(T record, IModelExample example) {
        Assert.notNull(record, "AbstractBaseMapperDAO.editByCriteria(record, example) : 传入的record参数不能为null.");
        Map map = new HashMap();
        map.put("record", record);
        if (example != null) {
            map.put("example", example);
        }
        return handleEdit(MapperIdType.UpdateByExample, map);
    }

    @Override
    public int editByPrimaryKeySelective(T record) {
        Assert.notNull(record, "AbstractBaseMapperDAO.editByPrimaryKeySelective(record) : 传入的参数不能为null.");
        return handleEdit(MapperIdType.UpdateByPrimaryKeySelective, record);
    }

    @Override
    public int editByPrimaryKey(T record) {
        Assert.notNull(record, "AbstractBaseMapperDAO.editByPrimaryKey(record) : 传入的参数不能为null.");
        return handleEdit(MapperIdType.UpdateByPrimaryKey, record);
    }

    /**
     * 处理更新后对应的count值。
     *
     * @param count 当前的count
     * @return 处理后的值。
     */
    protected int handleCount(int count) {
        // Hook for subclasses; by default it returns the count unchanged.
        return count;
    }

    /**
     * 内部处理更新操作。
     *
     * @param editStatement 要执行的sql语句id。
     * @param param         执行的参数。
     * @return 此次更新操作对应的影响行数。
     */
    private int handleEdit(MapperIdType editStatement, Object param) {
        int count = this.getSqlSessionTemplate().update(getFullMapperId(editStatement), param);
        return handleCount(count);
    }

    /**
     * 内部处理更新操作。
     *
     * @param editStatement 要执行的sql语句id。
     * @param param         执行的参数。
     * @return 此次更新操作对应的影响行数。
     */
    private int handleEdit(String editStatement, Object param) {
        int count = this.getSqlSessionTemplate().update(getFullMapperId(editStatement), param);
        return handleCount(count);
    }

    private PageableDAO pageableDAO;

    @Override
    public PaginationData<T> getByCriteria(final IModelExample example, final int pageId, final int pageSize) {
        return getByCriteriaForInner(example, pageId, pageSize);
    }

    /**
     * 真正执行分页条件查询。
     *
     * @param example  条件实例
     * @param pageId   页号
     * @param pageSize 页大小
     * @return 此页的数据
     */
    protected final PaginationData<T> getByCriteriaForInner(final IModelExample example, final int pageId,
                                                            final int pageSize) {
        // The count runs first; with no matching rows the second query is skipped and an empty
        // page 1 is returned.
        int totalCount = this.countByCriteria(example);
        if (totalCount == 0) {
            return new PaginationData<>(Collections.<T>emptyList(), 1, pageableDAO.getLimit(pageSize), 0, 0);
        }
        int limit = this.pageableDAO.getLimit(pageSize);
        // E.g. 45 rows with a limit of 10 give ceil(4.5) = 5 pages; PageableDAO then fits pageId
        // to that range and turns it into a row offset.
        int totalPages = (int) Math.ceil(totalCount * 1.0 / limit);
        int curPageId = this.pageableDAO.getCurPageId(pageId, totalPages);
        int offset = this.pageableDAO.getOffset(curPageId, limit);

        List<T> list = this.getSqlSessionTemplate().selectList(
                getFullMapperId(MapperIdType.SelectByExample), example,
                new RowBounds(offset, limit));
        return new PaginationData<>(list, curPageId, limit,
                totalPages, totalCount);
    }


    /**
     * 使用map方式，分页查询
     *
     * @param sel      如 findLotteryProjects，对应xml中实际的方法名
     * @param map      条件参数
     * @param pageId   第几页，如第1页，则为1；如第N页，则为N
     * @param pageSize 每页显示的记录数
     * @return
     */
    @Override
    public PaginationData<T> getByMapForInner(final String sel, final Map map,
                                              final int pageId, final int pageSize) {
        // The count statement id is "countBy" followed by sel, e.g. sel "findItems" uses
        // "countByfindItems"; its result is cast to Integer and unboxed.
        int totalCount = (Integer) this.getSqlSessionTemplate().selectOne(getFullMapperId("countBy" + sel), map);
        if (totalCount == 0) {
            return new PaginationData<T>(Collections.<T>emptyList(), 1,
                    pageableDAO.getLimit(pageSize), 0, 0L);
        }
        int limit = pageableDAO.getLimit(pageSize);
        int totalPages = (int) Math.ceil(totalCount * 1.0 / limit);
        int curPageId = pageableDAO.getCurPageId(pageId, totalPages);
        int offset = pageableDAO.getOffset(curPageId, limit);

        List<T> list = this.getSqlSessionTemplate().selectList(
                getFullMapperId(sel), map, new RowBounds(offset, limit));
        return new PaginationData<T>(list, curPageId, limit,
                totalPages, totalCount);
    }

    @Override
    public PaginationData<T> getByCriteria(IModelExample example, int pageId) {
        // Same as the three-argument form with Constant.DEFAULT_PAGE_SIZE.
        return getByCriteriaForInner(example, pageId, Constant.DEFAULT_PAGE_SIZE);
    }

    @Override
    public int deleteByPrimaryKey(K id) {
        return this.getSqlSessionTemplate().delete(getFullMapperId(MapperIdType.DeleteByPrimaryKey), id);
    }

    @Override
    public int deleteByExample(IModelExample example) {
        return this.getSqlSessionTemplate().delete(getFullMapperId(MapperIdType.DeleteByExample), example);
    }

    @Override
    public int updateOrAdd(T record, K id) {
        // id is used only for the existence check; the insert or update itself is driven by
        // record, so the two should agree.
        T obj = getByPrimaryKey(id);
        if (null == obj) {
            return this.addSelective(record);
        } else {
            return this.editByPrimaryKeySelective(record);
        }
    }

    @Override
    public int checkWithAdd(T record, K id) {
        T obj = getByPrimaryKey(id);
        if (null == obj) {
            return this.addSelective(record);
        }
        // Returns 0 without writing when a row with this key already exists.
        return 0;
    }

    /**
     * 使用map的行式，用于处理需要返回多个表格字段的分页查询.
     * @param count
     *            count查询method名,用于查询总记录数
     * @param select
     *            执行分页查询method名,必填
     * @param params
     *            查询参数
     * @param pageId
     *            第几页
     * @param pageSize
     *            每页显示的记录条数
     *@param <E>
     * @return
     */
    public final <E> PaginationData<E> getByMap(final String count,
                                                final String select, Map<String, Object> params, int pageId, int pageSize) {
        // The count and select names are passed to PageableDAO as given, without getFullMapperId.
        return this.pageableDAO.getByMap(count, select, params, pageId, pageSize);
    }

    @Override
    public T getModelByCriteria(IModelExample example) {
        return this.getSqlSessionTemplate().selectOne(getFullMapperId(MapperIdType.SelectByExample), example);
    }

    protected int getPageNum(Map<String, Object> params) {
        // Reads "pageNum" from params, with Constant.DEFAULT_PAGE_NUM given as the fallback.
        return ValueUtils.isIntegerNull(params.get("pageNum"), Constant.DEFAULT_PAGE_NUM);
    }

    protected int getPageSize(Map<String, Object> params) {
        return ValueUtils.isIntegerNull(params.get("pageSize"), Constant.DEFAULT_PAGE_SIZE);
    }

    /**
     * @Msg: 使用map的行式，用于处理需要返回多个表格字段的分页查询.
     * @param params 请求参数
     * @param statement 具体重查询对应的sql语句id
     * @return
     */
    protected  PaginationData<Map<String, Object>> queryStatisticsPage(Map<String, Object> params, String statement){
        // Passes null as the count statement; the select id is the mapper class name plus "." plus
        // statement, e.g. "a.b.FooMapper" and "stats" give "a.b.FooMapper.stats".
        return this.<Map<String, Object>>getByMap(null, this.getMapperClass().getName() + "." + statement, params, getPageNum(params), getPageSize(params));
    }

    /**
     * @return
     * @Msg: 输入参数为map，并以列表形式返回复合条件的记录
     */
    @Override
    public List<T> queryListByMap(String statement, Object map) {
        // The statement id is used exactly as given, unlike deleteBySql and updateBySql, which
        // prefix theirs through getFullMapperId.
        @SuppressWarnings("unchecked")
        List<T> results = this.getSqlSessionTemplate().selectList(statement, map);
        if (results == null || results.size() == 0) {
            return Collections.emptyList();
        }
        log.debug(results.size() + "条记录符合条件.");
        return results;
    }

    @Override
    public int deleteBySql(String statement, Map map) {
        return this.getSqlSessionTemplate().delete(getFullMapperId(statement), map);
    }

    @Override
    public int deleteBySql(String statement) {
        return this.getSqlSessionTemplate().delete(getFullMapperId(statement));
    }

    @Override
    public int updateBySql(String statement, Map map) {
        return this.getSqlSessionTemplate().update(getFullMapperId(statement), map);
    }

    public PageableDAO getPageableDAO() {
        return pageableDAO;
    }
}
