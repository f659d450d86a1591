/*
 * Servlet sample endpoints driven by ServletExampleTest, each showing one feature of
 * SimpleServletController and the library's handlers: null filling and escaping with @LogWatch
 * timing, message lookup for a bare business code, the answer for a missing parameter, the upload
 * size limit, request parameter and body capture, callback-wrapped output, a session-held locale
 * for In18Util, and an Excel download. reportBeans and the private helpers build the three report
 * sheets from small HashMaps.
 */
package org.galrerex.stone.stoneComEx.example.servlet;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.async.WebAsyncTask;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.galrerex.stone.commmon.base.ResultVO;
import org.galrerex.stone.commmon.exception.BusinessException;
import org.galrerex.stone.stoneComEx.common.component.base.LogWatch;
import org.galrerex.stone.stoneComEx.common.component.servlet.ServletLocaleResolver;
import org.galrerex.stone.stoneComEx.common.component.servlet.SimpleServletController;
import org.galrerex.stone.stoneComEx.util.In18Util;
import org.galrerex.stone.stoneComEx.util.view.ExcelBean;
import org.galrerex.stone.stoneComEx.util.view.excelView.DeatilReportExcelView;

@RestController
public class ExampleController extends SimpleServletController {

    /**
     * Injected so /i18n can store the chosen locale in the session this resolver reads.
     */
    @Autowired
    private ServletLocaleResolver servletLocaleResolver;

    /** 空值填充及xss转义, 并记录执行时间 **/
    @LogWatch
    @GetMapping("/bean")
    public ResultVO<ExampleBean> bean() {
        ExampleBean bean = new ExampleBean();
        bean.setTitle("<b>标题</b>");
        // Left unescaped in the answer because the html field is marked xss=false.
        bean.setHtml("<i>原样</i>");
        return getResultVO("0", "操作成功", bean);
    }

    /** 只给业务码, 信息取自 messages **/
    @GetMapping("/business")
    public ResultVO<String> business() {
        // The message defaults to "20001", equal to the code, so the handler takes the text from
        // messages.
        throw new BusinessException(20001);
    }

    /** 缺少参数 name 时返回 580 **/
    @GetMapping("/hello")
    public ResultVO<String> hello(@RequestParam String name) {
        return getResultVO("0", "操作成功", "你好, " + name);
    }

    /** 请求超过 max-request-size 时返回限制的大小 **/
    @PostMapping("/upload")
    public ResultVO<Long> upload(@RequestParam MultipartFile file) {
        // Reached only for files under the limit; a larger upload fails during multipart parsing,
        // before this method runs.
        return getResultVO("0", "操作成功", file.getSize());
    }

    /** 请求参数及请求体 **/
    @RequestMapping("/request-map")
    public WebAsyncTask<ResultVO<Map<String, String>>> requestMap() throws Exception {
        // getRequestMap runs on the request thread as an argument; the WebAsyncTask only carries
        // the finished result.
        return successfulWebAsyncTask(getRequestMap());
    }

    /** callback 格式: callback(json) **/
    @GetMapping("/callback")
    public WebAsyncTask callback(@RequestParam String callback) throws Exception {
        // The test expects the body cb(...) with the JSON answer of message and data inside.
        return webAsyncTaskCallBackTransfer("0", "操作成功", "你好", callback);
    }

    /** lang 给出时存入session, 再按session的语言取 id_{code} **/
    @GetMapping("/i18n")
    public ResultVO<String> i18n(@RequestParam int code, @RequestParam(required = false) Locale lang,
                                 HttpServletRequest request, HttpServletResponse response) {
        // Only an explicit lang changes the session; without it the session value, then
        // Accept-Language, decides.
        if (lang != null) {
            servletLocaleResolver.setLocale(request, response, lang);
        }
        // getError follows the locale set above: lang=en gives English text and zh_CN gives
        // Chinese for code 1.
        return getResultVO("0", "操作成功", In18Util.getError(code));
    }

    /** 下载报表 **/
    @GetMapping("/report")
    public ModelAndView report() {
        // The view reads the sheet list from the model key excelBeans.
        return new ModelAndView(new DeatilReportExcelView(), "excelBeans", reportBeans());
    }

    /**
     * 三个sheet: 汇总, 媒体报表, 广告位报表
     */
    public static List<ExcelBean> reportBeans() {
        // One column group of key/header pairs, shared by the media and location sheets.
        List<String[][]> reportColmons = Collections.singletonList(new String[][]{{"pv", "浏览量"}, {"uv", "访客数"}});
        Map<String, Object> media = row("mediaName", "M1");
        // The media row nests two pv/uv reports; the location row below nests one.
        media.put("mediaReports", Arrays.asList(report(10, 2), report(20, 4)));
        Map<String, Object> location = row("mediaName", "M1");
        location.put("locationName", "L1");
        location.put("locationReports", Collections.singletonList(report(7, 1)));
        // Each sheet gets a maps list of two entries, data rows then time rows; the summary passes
        // no times, so its second entry is an empty list.
        return Arrays.asList(
                excelBean("汇总", Collections.singletonList(new String[][]{{"name", "名称"}, {"count", "数量"}}),
                        Arrays.asList(row("name", "A"), row("name", "B"))),
                excelBean("媒体", reportColmons, Collections.singletonList(media), row("createTimes", new Object[]{"12-01", "12-02"})),
                excelBean("广告位", reportColmons, Collections.singletonList(location), row("createTimes", new Object[]{"12-01"})));
    }

    @SafeVarargs
    private static ExcelBean excelBean(String sheetName, List<String[][]> colmons, List<Map<String, Object>> rows, Map<String, Object>... times) {
        ExcelBean excelBean = new ExcelBean();
        excelBean.setFileName("报表");
        excelBean.setSheetName(sheetName);
        excelBean.setMuchColmons(colmons);
        // Arrays.asList(times) wraps the varargs array; with no times it is empty.
        excelBean.setMaps(Arrays.asList(rows, Arrays.asList(times)));
        return excelBean;
    }

    private static Map<String, Object> report(int pv, int uv) {
        // Starts from a one-key row and adds uv, giving a map of pv and uv.
        Map<String, Object> report = row("pv", pv);
        report.put("uv", uv);
        return report;
    }

    private static Map<String, Object> row(String key, Object value) {
        // A mutable HashMap, so callers can add further keys as the media and location rows do.
        Map<String, Object> row = new HashMap<>();
        row.put(key, value);
        return row;
    }
}
