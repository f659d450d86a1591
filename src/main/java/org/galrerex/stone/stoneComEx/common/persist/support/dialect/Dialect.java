package org.galrerex.stone.stoneComEx.common.persist.support.dialect;

/**
 * 数据库方言
 * 
 */
public abstract class Dialect {
	public enum Type {
		MYSQL, ORACLE,
	}

	/**
	 * 格式分页的SQL语句
	 * 
	 * @param sql
	 *            SQL语句
	 * @param startRow
	 *            起始行
	 * @param size
	 *            行数
	 */
	public abstract String getLimitString(String sql, int startRow, int size);
}
