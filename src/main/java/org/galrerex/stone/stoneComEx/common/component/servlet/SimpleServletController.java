package org.galrerex.stone.stoneComEx.common.component.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.request.async.WebAsyncTask;
import org.springframework.web.util.HtmlUtils;
import org.galrerex.stone.commmon.base.ResultVO;
import org.galrerex.stone.stoneComEx.common.component.base.BaseController;
import org.galrerex.stone.stoneComEx.util.ThreadLocalRequestUtil;

public class SimpleServletController extends BaseController {

    protected final Logger logger = LogManager.getLogger(  getClass() );

    /** 异步请求超时时间, 单位毫秒 **/
    private int asyncOverTime = 1 * 60 * 1000;

    /** 与json响应相同的 ObjectMapper, callback 格式使用 **/
    @Autowired
    private ObjectProvider<ObjectMapper> objectMapper;

    /**
     * 获取请求参数集合
     *
     * @return Map<String, String>
     * @throws IOException 流异常
     */
    public Map<String, String> getRequestMap() throws IOException {
        // 获取当前request
        HttpServletRequest request = ThreadLocalRequestUtil.getRequest();
        return getRequestMap( request );
    }

    /**
     * 获取请求参数集合
     *
     * @param request ServletRequest
     * @return Map<String, String>
     * @throws IOException 流异常
     */
    public Map<String, String> getRequestMap( HttpServletRequest request ) throws IOException {
        // 获取参数列表
        Map<String, String[]> parameterMap = request.getParameterMap();
        Map<String,String> map = new HashMap<>();
        Iterator<String> it = parameterMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String [] values = parameterMap.get(key);
            // Repeated parameters collapse into one comma-joined value, e.g. a=1&a=2 gives "1,2".
            // Values that contain commas can no longer be told apart.
            map.put(key, StringUtils.join(values,","));
        }
        // 获取请求body
        ServletInputStream inputStream = request.getInputStream();
        // Parameters are read first. For form posts the container may already have consumed the
        // body to build them, which leaves this empty. The stream can be read once, so a second
        // call on the same request gives "". A parameter named requestBody is overwritten by this
        // entry.
        map.put("requestBody", StreamUtils.copyToString(inputStream, Charset.forName("UTF-8")));
        return map;
    }

    /**
     * 返回错误异步请求
     * @param message 消息
     * @return 异步请求
     * @throws Exception 异常
     */
    protected WebAsyncTask<ResultVO<String>> failureWebAsyncTask(String message) throws Exception {
        // Code "-1" marks failure, and data is left null.
        return webAsyncTaskTransfer("-1", message, null );
    }

    /**
     * 返回正常异步请求
     *
     * @param result 前端请求的数据
     * @param <T> 数据对象的 将转换为json格式
     * @return 异步请求
     * @throws Exception 异常
     */
    protected <T> WebAsyncTask<ResultVO<T>> successfulWebAsyncTask(T result) throws Exception {
        // Code "0" marks success.
        return webAsyncTaskTransfer("0", "操作成功", result );
    }

    /**
     * 直接处理返回值
     * @param resultVO 返回值
     * @param <T> 将响应的数据转换为json
     * @return 异步请求
     * @throws Exception 异常
     */
    public <T> WebAsyncTask<ResultVO<T>> webAsyncTaskTransfer(ResultVO<T> resultVO) throws Exception {
        // A new ResultVO is built from the given one's fields instead of passing it through.
        ResultVO<T> vo = getResultVO(resultVO.getCode(), resultVO.getMessage(), resultVO.getData());
        return webAsyncTaskObj(vo);
    }

    /**
     * 异步的 请求
     *
     * @param code 业务码 0表示正常 -1表示失败
     * @param msg 文字信息
     * @param obj 对象, 将转换为json格式
     * @return 异步请求
     * @throws Exception 异常
     */
    public <T> WebAsyncTask<ResultVO<T>> webAsyncTaskTransfer(String code, String msg, T obj) throws Exception {
        ResultVO vo = getResultVO(code, msg, obj);
        return webAsyncTaskObj(vo);
    }

    /**
     * 异步请求返回json 格式
     * @param code 0表示正常 -1表示失败
     * @param msg 文字信息
     * @param obj 具体的对象
     * @param callback 回调函数
     * @param <T> 对象的泛型
     * @return 回调函数结果
     * @throws Exception 转换异常
     */
    public <T> WebAsyncTask webAsyncTaskCallBackTransfer(String code, String msg, T obj, String callback) throws Exception {
        ResultVO vo = getResultVO(code, msg, obj);
        return webAsyncTaskCallBackObj(vo, callback);
    }

    /**
     * 异步请求返回callback 格式
     *
     * @param obj 具体的对象
     * @param callback 回调函数
     * @param <T> 对象的泛型
     * @return 回调函数结果
     * @throws Exception 异常
     */
    public <T> WebAsyncTask webAsyncTaskCallBackObj(T obj, String callback) throws Exception {

        // The JSON is built here on the calling thread, so mapping errors are thrown from this
        // method and not from the task. The callback name is HTML-escaped before wrapping, e.g.
        // callback "cb" yields cb({...}). The mapper is taken from the provider only at this
        // point.
        String callbackValue = HtmlUtils.htmlEscape(callback) + "(" + objectMapper.getObject().writeValueAsString(obj) + ")";

        // The timeout is one minute (1 * 60 * 1000 = 60000 ms). The Callable only hands back the
        // string built above.
        return new WebAsyncTask(asyncOverTime, new Callable<String>() {
            @Override
            public String call() throws Exception {
                return callbackValue;
            }
        });
    }

    /**
     * 异步请求返回json格式
     *
     * @param obj 对象, 最终将响应对象的json数据
     * @param <T> 对象泛型
     * @return 异步请求
     * @throws Exception 异常
     */
    public <T> WebAsyncTask webAsyncTaskObj(T obj) throws Exception {
        // The task does no work of its own. obj is returned as is, for the message converters to
        // write, within the same 60000 ms timeout.
        return new WebAsyncTask(asyncOverTime, new Callable<T>() {
            @Override
            public T call() throws Exception {
                return obj;
            }
        });
    }
}
