/*
 * Handles each exception thrown from Spring MVC controllers and answers with a body of code, data,
 * message and a one-element errors list. handleException resolves the locale through
 * ServletLocaleResolver and maps known exception types to a code, localized message and HTTP
 * status. It then logs the request with its headers, parameters and cached body, and builds the
 * ResponseEntity. getRequestMap supplies the logged parameters and, for non-multipart requests,
 * the body bytes already captured by a ContentCachingRequestWrapper. Only NoHandlerFoundException
 * changes the HTTP status from 200.
 */
package org.galrerex.stone.stoneComEx.common.exception.servlet;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.http.fileupload.servlet.ServletFileUpload;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.web.firewall.FirewalledRequest;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestWrapper;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.util.ContentCachingRequestWrapper;
import org.galrerex.stone.commmon.base.ResultVO;
import org.galrerex.stone.commmon.exception.BusinessException;
import org.galrerex.stone.commmon.util.JsonUtil;
import org.galrerex.stone.commmon.util.ValueUtils;
import org.galrerex.stone.stoneComEx.common.component.servlet.ServletLocaleResolver;
import org.galrerex.stone.stoneComEx.common.filter.servlet.LoggingInterceptor;
import org.galrerex.stone.stoneComEx.util.IpUtil;
import org.galrerex.stone.stoneComEx.util.StringUtil;

/**
 * controller 异常处理
 *
 * @see BusinessException
 */
@ControllerAdvice
public class SimpleException {

  /**
   * The logger is named after the runtime class, so a subclass logs under its own name.
   */
  protected final Logger logger = LogManager.getLogger(getClass());

  @Autowired
  private ReloadableResourceBundleMessageSource messageSource;

  @Autowired
  private ServletLocaleResolver servletLocaleResolver;

  @ExceptionHandler(value = {Throwable.class})
  public ResponseEntity<Map> handleException(Throwable ex, HttpServletRequest request) {
    ResultVO errorMsg = new ResultVO();
    // Defaults used when no branch matches are HTTP 200, code -1 and the localized message under
    // key -1.
    HttpStatus httpStatus = HttpStatus.OK;
    Locale locale = servletLocaleResolver.resolveLocale(request);
    int code = -1;
    String message = messageSource.getMessage(String.valueOf(code), null, locale);
    if (ex instanceof BusinessException) {
      code = ((BusinessException) ex).getCode();
      message = ValueUtils.isStringNull(((BusinessException) ex).getMessage());
      // No text, or text equal to the code, falls back to the message source keyed by the code
      // with the exception's args.
      if (!StringUtil.isNotEmpty(message) || message.equals(ValueUtils.isStringNull(code))) {
        message = messageSource.getMessage(String.valueOf(code), ((BusinessException) ex).getArgs(), locale);
      }
      errorMsg.setData(((BusinessException) ex).getData());
    } else if (ex instanceof MissingServletRequestParameterException) {
      code = 580;
      message = ex.getMessage();
    } else if (ex instanceof NoHandlerFoundException) {
      message = "page not found";
      code = 404;
      // This is the only branch that changes the HTTP status of the response.
      httpStatus = HttpStatus.NOT_FOUND;
    } else if (ex instanceof DuplicateKeyException) {
      // Only exceptions whose text contains ORA-00001 get the message under key 10001. Other
      // duplicate-key errors keep code -1 and the default message.
      if (ex.toString().indexOf("ORA-00001") != -1) {
        message = messageSource.getMessage("10001", null, locale);
      }
    } else if (ex instanceof TypeMismatchException) {
      code = 580;
      message = messageSource.getMessage("10002", null, locale);
    } else if (ex instanceof ServletRequestBindingException) {
      code = 580;
      message = messageSource.getMessage("10003", null, locale);
    } else if (ex instanceof HttpMessageNotReadableException) {
      code = 580;
      message = messageSource.getMessage("10003", null, locale);
    } else if (ex instanceof IllegalArgumentException) {
      code = 580;
      message = ex.getMessage();
    } else if (ex instanceof MethodArgumentNotValidException) {
      code = 580;
      MethodArgumentNotValidException methodArgumentNotValidException = (MethodArgumentNotValidException) ex;
      // Joins the default messages of all binding errors with commas.
      message = methodArgumentNotValidException
        .getBindingResult().getAllErrors().stream()
        .map(DefaultMessageSourceResolvable::getDefaultMessage)
        .collect(Collectors.joining(","));
    } else if (ex instanceof MultipartException || ex instanceof MaxUploadSizeExceededException) {
      String msg = ex.getMessage();
      // Pulls the byte limit from text such as "maximum (10485760)", where group 1 is 10485760,
      // which convertToFileSize formats into the message. Without that pattern the raw exception
      // text is used.
      Pattern pat = Pattern.compile("maximum \\((\\d+)\\)");
      Matcher mat = pat.matcher(msg);
      if (mat.find()) {
        message = "单个文件限制在" + ValueUtils.convertToFileSize(Long.parseLong(mat.group(1))) + "以下.";
      } else {
        message = msg;
      }
    }
    // Collects each header once, taking getHeader's value and passing it through
    // LoggingInterceptor.headerValueForLog before logging.
    Enumeration<String> names = request.getHeaderNames();
    Map<String, String> nameMap = new HashMap<String, String>();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      String value = LoggingInterceptor.headerValueForLog(name, request.getHeader(name));
      nameMap.put(name, value);
    }
    // The logged URL is built by ValueUtils.isStringNull from the request attribute named by
    // ServletErrorEnum.URL and the request URI.
    logger.error(MessageFormat.format("调用接口:{0} {1} {2} 调用参数:{3}  IP:{4} 异常信息:{5}{6}", request.getMethod(), nameMap,
      ValueUtils.isStringNull(request.getAttribute(ServletErrorEnum.URL.getTypeName()), request.getRequestURI()),
      JsonUtil.toJson(getRequestMap(request)),
      IpUtil.getIp(request),
      message,
      ExceptionUtils.getStackTrace(ex)));
    // code is stored as text, and the body repeats code, data and message both at top level and
    // inside errors.
    errorMsg.setCode(ValueUtils.isStringNull(code));
    errorMsg.setMessage(message);
    Map responseMap = new HashMap<>();
    responseMap.put("code", errorMsg.getCode());
    responseMap.put("data", errorMsg.getData());
    responseMap.put("message", errorMsg.getMessage());
    responseMap.put("errors", Arrays.asList(errorMsg));
    return new ResponseEntity(responseMap, httpStatus);
  }

  private Map<String, String> getRequestMap(HttpServletRequest request) {
    Object requestObj = request;
    // Each parameter's values are joined with commas, so ids=1&ids=2 becomes ids -> "1,2".
    Map<String, String[]> parameterMap = request.getParameterMap();
    Map<String, String> map = new HashMap<String, String>();
    for (Iterator<String> it = parameterMap.keySet().iterator();
         it.hasNext(); ) {
      String key = it.next();
      String[] values = parameterMap.get(key);
      map.put(key, StringUtils.join(values, ","));
    }
    //判断请求是否包含文件
    boolean isMultipart = ServletFileUpload.isMultipartContent(request);
    // Multipart requests get no requestBody entry, so file contents never reach the log.
    if (!isMultipart) {
      String requestBody = "";
      //取出被安全框架包装的原始请求
      if (requestObj instanceof SecurityContextHolderAwareRequestWrapper) {
        // Peels three layers in a fixed order: the security wrapper, then an
        // HttpServletRequestWrapper, then a FirewalledRequest. The casts require exactly that
        // nesting beneath a SecurityContextHolderAwareRequestWrapper.
        requestObj = ((SecurityContextHolderAwareRequestWrapper) requestObj).getRequest();
        requestObj = ((HttpServletRequestWrapper) requestObj).getRequest();
        requestObj = ((FirewalledRequest) requestObj).getRequest();
      }
      if (requestObj instanceof ContentCachingRequestWrapper) {
        // getContentAsByteArray returns only the bytes the wrapper has already cached from reads,
        // decoded here as UTF-8. If the body was never read, or the request is not such a wrapper,
        // requestBody stays empty.
        requestBody = new String(((ContentCachingRequestWrapper) requestObj).getContentAsByteArray(), StandardCharsets.UTF_8);
      }
      map.put("requestBody", requestBody);
    }
    return map;
  }
}
