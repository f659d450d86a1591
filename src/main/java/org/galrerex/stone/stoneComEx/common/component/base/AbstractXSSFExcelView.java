package org.galrerex.stone.stoneComEx.common.component.base;

import org.springframework.web.servlet.view.document.AbstractXlsxStreamingView;

/**
 * xlsx(SXSSFWorkbook) 导出视图基类
 */
public abstract class AbstractXSSFExcelView extends AbstractXlsxStreamingView {
}
