/*
 * Builds an .xlsx download from one or more ExcelBean objects in the model: ExcelUtil.expData
 * writes the first bean, and excelBody adds one sheet for each later bean. Each such sheet gets a
 * header row of fixed labels plus one column per createTimes entry. For each record it then writes
 * a block of rows, one per parameter, through bodyColmons. The head font, the head style and two
 * body styles are created lazily into fields and shared across sheets. The response is then marked
 * non-cacheable and named after the first bean.
 */
package org.galrerex.stone.stoneComEx.util.view.excelView;

import java.awt.Color;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.galrerex.stone.commmon.util.ValueUtils;
import org.galrerex.stone.stoneComEx.common.component.base.AbstractXSSFExcelView;
import org.galrerex.stone.stoneComEx.util.ExcelUtil;
import org.galrerex.stone.stoneComEx.util.view.ExcelBean;

public class DeatilReportExcelView extends AbstractXSSFExcelView {

	/**
	 * body样式（表格样式===>表格1）
	 */
	private CellStyle table1BodyStyle; // 此表格样式
	
	/**
	 * 表头样式
	 */
	private CellStyle headStyle;
	
	
	/**
	 * Bordered, centered style with no fill, used on odd-numbered records to alternate with the
	 * shaded table1BodyStyle.
	 */
	private CellStyle table2BodyStyle; // 下一个表格样式
	
	/**
	 * 表头字体样式
	 */
	private Font headFont;

	@Override
	protected void buildExcelDocument(Map<String, Object> model, Workbook workbook, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// A single bean under excelBean takes precedence; otherwise the excelBeans list is copied,
		// and get(0) below needs it to be non-empty.
		List<ExcelBean> excelBeans = new ArrayList<ExcelBean>();
		if(null != model.get("excelBean")) {
			excelBeans.add((ExcelBean) model.get("excelBean"));
		} else {
			excelBeans.addAll((List<ExcelBean>) model.get("excelBeans"));
		}
		// Index 0 uses ExcelUtil's own layout; indexes from 1 go to excelBody, and the index
		// becomes excelNumber, which picks the column layout.
		new ExcelUtil().expData((SXSSFWorkbook) workbook, excelBeans.get(0));
		for (int excelBeanNum = 1; excelBeanNum < excelBeans.size(); excelBeanNum ++) {
			excelBody((SXSSFWorkbook) workbook, excelBeans.get(excelBeanNum), excelBeanNum);
		}
		// 设置响应头信息
		response.setHeader("Pragma", "No-cache");
		response.setHeader("Cache-Control", "no-cache");
		// An Expires value of 0 is the epoch, so the download is treated as already stale
		// alongside the no-cache headers.
		response.setDateHeader("Expires", 0);
		// 设置 excel表格名称
		String fileName = excelBeans.get(0).getFileName();
		// Firefox gets the UTF-8 bytes reread as ISO-8859-1 so its header decoding rebuilds the
		// characters; other browsers get URLEncoder output, where spaces become plus signs.
		if (request.getHeader("User-Agent").toLowerCase().indexOf("firefox") > 0) {
			fileName = new String(fileName.getBytes("UTF-8"), "ISO8859-1");
		} else {
			fileName = URLEncoder.encode(fileName, "UTF-8");
		}
		// The .xlsx suffix is appended here rather than taken from the bean.
		response.setHeader("Content-Disposition", MessageFormat.format("attachment; filename={0}.xlsx", fileName));
	}
	
	
	/**
	 * 导出多个数据模板
	 * @param workbook
	 * @param excelBean
	 * @param excelNumber
	 */
	private void excelBody(SXSSFWorkbook workbook, ExcelBean excelBean, int excelNumber) {
		// The font is built before the head style because getHeadStyle reads headFont; all four
		// are then reused for later sheets.
		if (headFont == null) {
			getHeadFont(workbook);
		}
		if (headStyle == null) {
			getHeadStyle(workbook);
		}
		if (table1BodyStyle == null) {
			getTable1BodyStyle(workbook);
		}
		if (table2BodyStyle == null) {
			getTable2BodyStyle(workbook);
		}
		// cellNum is the first time column, 2 after media and Parameter or 3 when Ad Location is
		// added; rowNumber 1 leaves row 0 for headers.
		int cellNum = 2, rowNumber = 1;
		// Only the first String[][] is read; each entry's [0] is the report map key and [1] the
		// label written in column 1.
		List<String[][]> colmons = excelBean.getMuchColmons(); 
		SXSSFSheet sheet = workbook.createSheet(excelBean.getSheetName());
		SXSSFRow row = sheet.createRow(0);
		SXSSFCell cellTemp = row.createCell(0);
		cellTemp.setCellStyle(headStyle);
		cellTemp.setCellValue("media");
		cellTemp = row.createCell(1);
		cellTemp.setCellStyle(headStyle);
		cellTemp.setCellValue("Parameter");
		// excelNumber 2, the third bean, is the only one with an Ad Location column.
		if (excelNumber == 2) {
			cellTemp = row.createCell(2);
			cellTemp.setCellStyle(headStyle);
			cellTemp.setCellValue("Ad Location");
		}
		Object[] createTimes = null;
		// The second map list is scanned only for createTimes; the last non-null array found
		// supplies one header column per time.
		List<Map<String, Object>> list = excelBean.getMaps().get(1);
		for (Map<String, Object> objectMap: list) {
			if (ValueUtils.isNotNull(objectMap.get("createTimes"))) {
				createTimes = (Object[]) objectMap.get("createTimes");	
			}
		}
		if (excelNumber == 2) {
			cellNum = 3;
		}
		if (ValueUtils.isNotNull(createTimes)) {
			for (Object time: createTimes) {
				cellTemp = row.createCell(cellNum ++);
				cellTemp.setCellStyle(headStyle);
				cellTemp.setCellValue(ValueUtils.isStringNull(time));
			}
		}
		int i = 0;
		List<Map<String, Object>> maps = excelBean.getMaps().get(0);
		// Each record becomes a block of rows as tall as the parameter list, and i alternates the
		// shaded and plain style per record.
		for (Map<String, Object> objectMap : maps) {
			SXSSFRow dataRow = sheet.createRow(rowNumber);
			SXSSFCell cell = dataRow.createCell(0);
			cell.setCellValue(ValueUtils.isStringNull(objectMap.get("mediaName")));
			cell.setCellStyle((i % 2) == 0 ? table1BodyStyle : table2BodyStyle);
			// Example: with rowNumber 1 and three parameters, rows 1 to 3 of column 0 merge so the
			// media name spans its block.
			sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber + colmons.get(0).length - 1, 0, 0));
			if (excelNumber == 2) {
				cell = dataRow.createCell(2);
				cell.setCellStyle((i % 2) == 0 ? table1BodyStyle : table2BodyStyle);
				cell.setCellValue(ValueUtils.isStringNull(objectMap.get("locationName")));
				sheet.addMergedRegion(new CellRangeAddress(rowNumber, rowNumber + colmons.get(0).length - 1, 2, 2));
			}
			// excelNumber + 1 equals cellNum for both layouts (2 or 3), so report values sit under
			// their time headers; the return is the row after the block.
			rowNumber = bodyColmons(colmons, sheet, excelNumber + 1, rowNumber, objectMap, dataRow, excelNumber == 2 ? "locationReports" : "mediaReports", (i % 2) == 0 ? table1BodyStyle : table2BodyStyle);
			i ++;
		}
	}
	
	/**
	 * 封装数据
	 * @param colmons
	 * @param sheet
	 * @param cellNum
	 * @param rowNumber
	 * @param objectMap
	 * @param report
	 */
	private int bodyColmons(List<String[][]> colmons, SXSSFSheet sheet, int cellNum, int rowNumber, Map<String, Object> objectMap, SXSSFRow dataRow, String report, CellStyle cellStyle) {
		// The first parameter reuses dataRow, which already holds the merged cells; later
		// parameters create the rows below it.
		for (int col = 0; col < colmons.get(0).length; col ++) {
			int colNumber = 0;
			SXSSFRow colRow = null;
			if (col == 0) {
				colRow = dataRow;
			} else {
				colRow = sheet.createRow(col + rowNumber);
			}
			SXSSFCell cell = colRow.createCell(1);
			cell.setCellValue(new XSSFRichTextString(colmons.get(0)[col][1]));
			cell.setCellStyle(cellStyle);
			List<Map<String, Object>> reports = (List<Map<String, Object>>) objectMap.get(report);
			// The label is written before this check, so a record without reports keeps its full
			// block height and the merges stay aligned.
			if (reports == null || reports.isEmpty()) {
				continue;
			}
			// Each report fills the next column to the right in list order, so the n-th report
			// lines up with the n-th time header.
			for (Map<String, Object> map: reports) {
				cell = colRow.createCell(colNumber + cellNum);
				cell.setCellValue(new XSSFRichTextString(ValueUtils.isStringNull(map.get(colmons.get(0)[col][0]))));
				cell.setCellStyle(cellStyle);
				colNumber ++;
			}
		}
		// Advancing by the parameter count keeps rowNumber in step even when a record has no
		// reports.
		rowNumber += colmons.get(0).length;
		return rowNumber;
	}


	/**
	 * 表头列样式
	 * @param workbook
	 */
	private void getHeadStyle(SXSSFWorkbook workbook) {
		// The cast to XSSFCellStyle allows an RGB fill rather than an indexed colour.
		XSSFCellStyle headCellStyle = ( XSSFCellStyle ) workbook.createCellStyle();
		headCellStyle.setFont(headFont);
		headCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		headCellStyle.setAlignment(HorizontalAlignment.CENTER);
		headCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		headCellStyle.setFillForegroundColor(new XSSFColor(new Color(102, 102, 153)));
		headStyle = headCellStyle;
	}
	
	/**
	 * 表头列字体
	 * @param workbook
	 */
	private void getHeadFont(SXSSFWorkbook workbook) {
		headFont = workbook.createFont();
		headFont.setBold(true);
		headFont.setColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
	}
	
	
	/**
	 * body文本数据部分的表格样式
	 * @param workbook
	 */
	private void getTable2BodyStyle(SXSSFWorkbook workbook) {
		// Stores a new bordered, centered style with no fill.
		table2BodyStyle = getBodyStyle(workbook, table2BodyStyle);
	}
	
	/**
	 * body模板表格样式
	 * @param workbook
	 */
	private void getTable1BodyStyle(SXSSFWorkbook workbook) {
		// Uses the same bordered base as table2BodyStyle and adds a light solid fill.
		XSSFCellStyle table1CellStyle = ( XSSFCellStyle ) getBodyStyle(workbook, table1BodyStyle);
		table1CellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		table1CellStyle.setFillForegroundColor(new XSSFColor(new Color(218, 239, 244)));
		table1BodyStyle = table1CellStyle;
	}
	
	/**
	 * 表格样式
	 * @param workbook
	 * @param cellStyle
	 * @return
	 */
	private CellStyle getBodyStyle(SXSSFWorkbook workbook, CellStyle cellStyle) {
		// A new style is created on each call whatever the argument, so each caller gets its own
		// instance with thin black borders on all sides.
		cellStyle = workbook.createCellStyle();
		cellStyle.setAlignment(HorizontalAlignment.CENTER);
		cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		cellStyle.setBorderTop(BorderStyle.THIN);
		cellStyle.setBorderBottom(BorderStyle.THIN);
		cellStyle.setBorderLeft(BorderStyle.THIN);
		cellStyle.setBorderRight(BorderStyle.THIN);
		cellStyle.setBottomBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		cellStyle.setLeftBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		cellStyle.setRightBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		cellStyle.setTopBorderColor(HSSFColor.HSSFColorPredefined.BLACK.getIndex());
		return cellStyle;
	}


}
