/*
 * Tests the base mapper DAO against a fresh in-memory H2 database for each test, built from
 * schema.sql and the statements in UserMapper.xml. UserDAO supplies UserMapper as the mapper class
 * the DAO works against. addUsers seeds users with ids 1..n and age 20+id, so criteria, paging and
 * deletes can be checked against known ids and counts. The tests cover key-based add and edit,
 * upsert and conditional add, criteria counts and lists, paging with page clamping and default
 * size, map-based paging with and without a count statement, and deletion.
 */
package org.galrerex.stone.stoneComEx.common.persist.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.galrerex.stone.commmon.base.pagination.PaginationData;
import org.galrerex.stone.stoneComEx.common.persist.base.UserMapper.User;
import org.galrerex.stone.stoneComEx.common.persist.base.UserMapper.UserExample;

class BaseMapperDAOTest {

    /** 调用方的DAO: 指定 Mapper 接口 **/
    static class UserDAO extends AbstractBaseMapperDAO<User, Integer> {
        UserDAO(SqlSessionTemplate sqlSessionTemplate) {
            super(sqlSessionTemplate);
        }

        @Override
        public Class<?> getMapperClass() {
            // The getFullMapperId calls in the paging test build their statement ids from this
            // class's name.
            return UserMapper.class;
        }
    }

    private EmbeddedDatabase database;

    private UserDAO dao;

    @BeforeEach
    void setUp() throws Exception {
        // generateUniqueName gives each test its own database, so rows from one test never reach
        // another; tearDown shuts it down.
        database = new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true)
                .addScript("classpath:org/galrerex/stone/stoneComEx/common/persist/base/schema.sql").build();
        SqlSessionFactoryBean factoryBean = new SqlSessionFactoryBean();
        factoryBean.setDataSource(database);
        // Only this mapper file is loaded, so every statement the DAO runs here must be defined in
        // it.
        factoryBean.setMapperLocations(new ClassPathResource("org/galrerex/stone/stoneComEx/common/persist/base/UserMapper.xml"));
        // getObject builds the SqlSessionFactory from the data source and mapper file; the
        // template wraps it for the DAO.
        dao = new UserDAO(new SqlSessionTemplate(factoryBean.getObject()));
    }

    @AfterEach
    void tearDown() {
        database.shutdown();
    }

    private void addUsers(int count) {
        for (int id = 1; id <= count; id++) {
            // User id n gets age 20+n (21, 22, ...); the criteria, paging and delete asserts
            // depend on this mapping.
            dao.add(new User(id, "u" + id, 20 + id));
        }
    }

    private static List<Integer> ids(List<User> users) {
        return users.stream().map(User::getId).collect(Collectors.toList());
    }

    @Test
    void addsReadsAndEditsByPrimaryKey() {
        assertEquals(1, dao.add(new User(1, "张三", 30)));
        // addSelective with a null age leaves the age column unset, so it reads back as null.
        assertEquals(1, dao.addSelective(new User(2, "李四", null)));
        assertEquals("张三", dao.getByPrimaryKey(1).getName());
        assertNull(dao.getByPrimaryKey(2).getAge());

        // A selective edit with a null age changes only the name; the age 30 from the first insert
        // survives.
        assertEquals(1, dao.editByPrimaryKeySelective(new User(1, "王五", null)));
        User edited = dao.getByPrimaryKey(1);
        assertEquals("王五", edited.getName());
        assertEquals(30, edited.getAge());
    }

    @Test
    void updateOrAddAndCheckWithAdd() {
        // The first call with key 1 finds no row and inserts; the second updates, and its null age
        // keeps 20.
        assertEquals(1, dao.updateOrAdd(new User(1, "new", 20), 1));
        assertEquals(1, dao.updateOrAdd(new User(1, "updated", null), 1));
        assertEquals("updated", dao.getByPrimaryKey(1).getName());
        assertEquals(20, dao.getByPrimaryKey(1).getAge());

        // checkWithAdd writes nothing and returns 0 when the key exists; for key 2 it inserts and
        // returns 1.
        assertEquals(0, dao.checkWithAdd(new User(1, "ignored", 99), 1));
        assertEquals("updated", dao.getByPrimaryKey(1).getName());
        assertEquals(1, dao.checkWithAdd(new User(2, "added", 30), 2));
        assertEquals("added", dao.getByPrimaryKey(2).getName());
    }

    @Test
    void countsAndListsByCriteria() {
        addUsers(5);
        // UserExample(null) sets no age bound, so all five match; minAge 23 matches ids 3, 4 and 5
        // (ages 23 to 25).
        assertEquals(5, dao.countByCriteria(new UserExample(null)));
        assertEquals(3, dao.countByCriteria(new UserExample(23)));
        assertEquals(Arrays.asList(3, 4, 5), ids(dao.getListByCriteria(new UserExample(23))));
        assertEquals(0, dao.getListByCriteria(new UserExample(99)).size());
    }

    @Test
    void pagesByCriteria() {
        // With no rows the total is zero and the page list is empty.
        PaginationData<User> empty = dao.getByCriteria(new UserExample(null), 1, 2);
        assertEquals(0, empty.getTotalCount());
        assertEquals(0, empty.getList().size());

        addUsers(5);
        // Five rows at size 2 give ceil(5/2)=3 pages; page 99 is clamped to 3, whose offset
        // (3-1)*2=4 leaves only id 5.
        PaginationData<User> past = dao.getByCriteria(new UserExample(null), 99, 2);
        assertEquals(3, past.getPageId());
        assertEquals(3, past.getTotalPages());
        assertEquals(5, past.getTotalCount());
        assertEquals(2, past.getPageSize());
        assertEquals(Collections.singletonList(5), ids(past.getList()));

        // Page 0 is raised to 1, offset 0, giving ids 1 and 2.
        PaginationData<User> first = dao.getByCriteria(new UserExample(null), 0, 2);
        assertEquals(1, first.getPageId());
        assertEquals(Arrays.asList(1, 2), ids(first.getList()));

        // The two-argument form and a size of 0 both fall back to page size 10, so all five rows
        // fit on one page.
        PaginationData<User> defaultSize = dao.getByCriteria(new UserExample(null), 1);
        assertEquals(10, defaultSize.getPageSize());
        assertEquals(5, defaultSize.getList().size());
        assertEquals(10, dao.getByCriteria(new UserExample(null), 1, 0).getPageSize());
    }

    @Test
    void pagesByMapStatements() {
        addUsers(5);
        Map<String, Object> params = new HashMap<>();
        params.put("minAge", 22);
        // minAge 22 matches ids 2 to 5, four rows; size 3 makes two pages and page 2, at offset 3,
        // holds only id 5.
        PaginationData<User> older = dao.getByMapForInner("findOlder", params, 2, 3);
        assertEquals(4, older.getTotalCount());
        assertEquals(2, older.getTotalPages());
        assertEquals(Collections.singletonList(5), ids(older.getList()));

        // Here a separate count statement is passed with the select; page 1 of size 3 holds ids 2,
        // 3 and 4.
        PaginationData<User> counted = dao.getByMap(dao.getFullMapperId("countByfindOlder"), dao.getFullMapperId("findOlder"), params, 1, 3);
        assertEquals(4, counted.getTotalCount());
        assertEquals(Arrays.asList(2, 3, 4), ids(counted.getList()));

        Map<String, Object> statParams = new HashMap<>();
        // pageNum is a string and pageSize an integer; five distinct ages at size 2 make three
        // pages, and page 2 holds two groups starting at age 23.
        statParams.put("pageNum", "2");
        statParams.put("pageSize", 2);
        PaginationData<Map<String, Object>> stats = dao.queryStatisticsPage(statParams, "countByAge");
        assertEquals(5, stats.getTotalCount());
        assertEquals(3, stats.getTotalPages());
        assertEquals(2, stats.getPageId());
        assertEquals(2, stats.getList().size());
        // H2 returns unquoted column names in upper case, so the map key is AGE.
        assertEquals(23, ((Number) stats.getList().get(0).get("AGE")).intValue());
    }

    @Test
    void deletesByPrimaryKeyAndExample() {
        addUsers(5);
        // Deleting id 1 and then ages 24 and up (ids 4 and 5) leaves ids 2 and 3.
        assertEquals(1, dao.deleteByPrimaryKey(1));
        assertNull(dao.getByPrimaryKey(1));
        assertEquals(2, dao.deleteByExample(new UserExample(24)));
        assertEquals(Arrays.asList(2, 3), ids(dao.getListByCriteria(new UserExample(null))));
    }
}
