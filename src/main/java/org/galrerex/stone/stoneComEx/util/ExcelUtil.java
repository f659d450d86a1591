/*
 * Writes one sheet to a streaming POI workbook: a header row of column titles, then one row per
 * data map, with cells looked up by column key.
 */
package org.galrerex.stone.stoneComEx.util;

import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.galrerex.stone.commmon.util.ValueUtils;
import org.galrerex.stone.stoneComEx.util.view.ExcelBean;

/**
 * Excel 导出
 */
public class ExcelUtil {

	/**
	 * 导出一个sheet: 标题行, 每条数据一行
	 * @param workbook
	 * @param excelBean
	 */
	public void expData(SXSSFWorkbook workbook, ExcelBean excelBean) {
		// Only the first column set and the first data group of the bean are used.
		String[][] colmons = excelBean.getMuchColmons().get(0);
		SXSSFSheet sheet = workbook.createSheet(excelBean.getSheetName());
		SXSSFRow headRow = sheet.createRow(0);
		for (int col = 0; col < colmons.length; col ++) {
			headRow.createCell(col).setCellValue(colmons[col][1]);
		}
		int rowNumber = 1;
		for (Map<String, Object> objectMap : excelBean.getMaps().get(0)) {
			SXSSFRow row = sheet.createRow(rowNumber ++);
			for (int col = 0; col < colmons.length; col ++) {
				// Missing keys and null values become empty text, and every value is written as a
				// string, never as a numeric cell.
				row.createCell(col).setCellValue(ValueUtils.isStringNull(objectMap.get(colmons[col][0])));
			}
		}
	}
}
