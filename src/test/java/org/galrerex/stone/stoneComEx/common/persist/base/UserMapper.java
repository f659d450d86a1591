/*
 * Test mapper interface typed by ISqlMapper for User rows keyed by Integer, plus the two types the
 * DAO tests pass around: User, a plain id/name/age bean, and UserExample, an immutable age
 * criterion read through getMinAge.
 */
package org.galrerex.stone.stoneComEx.common.persist.base;

/**
 * 测试用 Mapper, 语句见 UserMapper.xml
 */
public interface UserMapper extends ISqlMapper<UserMapper.User, Integer> {

    /**
     * Fields are boxed so age can be null, as the selective insert and edit tests require.
     */
    class User {
        private Integer id;
        private String name;
        private Integer age;

        public User() {
        }

        public User(Integer id, String name, Integer age) {
            this.id = id;
            this.name = name;
            this.age = age;
        }

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getAge() {
            return age;
        }

        public void setAge(Integer age) {
            this.age = age;
        }
    }

    /** 条件: 年龄不小于 minAge **/
    class UserExample implements IModelExample {
        /**
         * null means no lower age bound; the tests use it to count and page all rows.
         */
        private final Integer minAge;

        public UserExample(Integer minAge) {
            this.minAge = minAge;
        }

        public Integer getMinAge() {
            return minAge;
        }
    }
}
