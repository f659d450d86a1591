/*
 * Mutable carrier for one sheet export: file and sheet names, column definitions and row data,
 * filled through plain setters before ExcelUtil reads them.
 */
package org.galrerex.stone.stoneComEx.util.view;

import java.util.List;
import java.util.Map;

/**
 * 一个sheet的导出内容
 */
public class ExcelBean {

	/** 文件名(不含扩展名) */
	private String fileName;

	/** sheet名 */
	private String sheetName;

	/** 列定义, 每列为 [key, 标题] */
	private List<String[][]> muchColmons;

	/** 数据, 每项为一组行数据 */
	private List<List<Map<String, Object>>> maps;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	/**
	 * Each array has one row per column, with index 0 the data-map key and index 1 the header
	 * title.
	 */
	public List<String[][]> getMuchColmons() {
		return muchColmons;
	}

	public void setMuchColmons(List<String[][]> muchColmons) {
		this.muchColmons = muchColmons;
	}

	public List<List<Map<String, Object>>> getMaps() {
		return maps;
	}

	public void setMaps(List<List<Map<String, Object>>> maps) {
		this.maps = maps;
	}
}
