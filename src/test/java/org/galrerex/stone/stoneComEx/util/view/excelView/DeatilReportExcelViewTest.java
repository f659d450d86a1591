/*
 * Renders DeatilReportExcelView into a mock response, with ExampleController.reportBeans() placed
 * under the model key "excelBeans". The response bytes are then parsed back as an XLSX workbook.
 * The test checks the download header, the sheet count, and the headers, values and merged name
 * cells on the summary, media and ad-location sheets.
 */
package org.galrerex.stone.stoneComEx.util.view.excelView;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.galrerex.stone.stoneComEx.example.servlet.ExampleController;

class DeatilReportExcelViewTest {

    /**
     * POI returns null for a missing row or cell, so an absent cell surfaces here as a
     * NullPointerException rather than as an assertion failure.
     */
    private static String text(Sheet sheet, int row, int col) {
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }

    @Test
    void rendersThreeSheets() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // A non-browser User-Agent is set; with it the expected filename in Content-Disposition is
        // the percent-encoded form.
        request.addHeader("User-Agent", "curl/7.88.1");
        MockHttpServletResponse response = new MockHttpServletResponse();
        new DeatilReportExcelView().render(Collections.singletonMap("excelBeans", ExampleController.reportBeans()), request, response);

        assertEquals("attachment; filename=%E6%8A%A5%E8%A1%A8.xlsx", response.getHeader("Content-Disposition"));
        // The workbook is read from the exact bytes written to the response and closed by
        // try-with-resources.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            assertEquals(3, workbook.getNumberOfSheets());
            Sheet summary = workbook.getSheet("汇总");
            assertEquals("名称", text(summary, 0, 0));
            assertEquals("数量", text(summary, 0, 1));
            assertEquals("A", text(summary, 1, 0));
            assertEquals("B", text(summary, 2, 0));

            Sheet media = workbook.getSheet("媒体");
            Row head = media.getRow(0);
            // The four header cells are joined with | so that one assertion shows the whole row
            // when it fails.
            assertEquals("media|Parameter|12-01|12-02", head.getCell(0).getStringCellValue() + "|" + head.getCell(1).getStringCellValue()
                    + "|" + head.getCell(2).getStringCellValue() + "|" + head.getCell(3).getStringCellValue());
            assertEquals("M1", text(media, 1, 0));
            assertEquals("浏览量", text(media, 1, 1));
            // getStringCellValue is used on count cells too, so the view must write numbers as
            // string cells.
            assertEquals("20", text(media, 1, 3));
            assertEquals("访客数", text(media, 2, 1));
            assertEquals("2", text(media, 2, 2));
            // A2:A3 shows the media name M1 merged down across its two parameter rows.
            assertTrue(media.getMergedRegions().contains(CellRangeAddress.valueOf("A2:A3")));

            Sheet location = workbook.getSheet("广告位");
            assertEquals("Ad Location", text(location, 0, 2));
            assertEquals("12-01", text(location, 0, 3));
            assertEquals("L1", text(location, 1, 2));
            assertEquals("7", text(location, 1, 3));
            assertEquals("1", text(location, 2, 3));
            // On this sheet the name column is C, so the merge over the two rows is C2:C3.
            assertTrue(location.getMergedRegions().contains(CellRangeAddress.valueOf("C2:C3")));
        }
    }
}
