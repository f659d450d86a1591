/*
 * Renders each error that reaches the WebFlux exception-handler chain as a map-based response and
 * logs it. The constructor hands codecs and view resolvers to the inherited handler. The routing
 * function sends every request to the inherited renderErrorResponse, which asks getErrorAttributes
 * for the body, and both getErrorAttributes overloads build it in getErrorMap. getErrorMap
 * resolves the request locale, maps the exception type to a status, code and localized message,
 * and logs the request, with headersForLog passing each header value through LoggingInterceptor.
 * logError replaces the inherited logging with a line that also carries query parameters and a
 * decoded request body.
 */
package org.galrerex.stone.stoneComEx.common.exception.server;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.web.ResourceProperties;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.autoconfigure.web.reactive.error.DefaultErrorWebExceptionHandler;
import org.springframework.boot.web.error.ErrorAttributeOptions;
import org.springframework.boot.web.reactive.error.ErrorAttributes;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.result.view.ViewResolver;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.i18n.LocaleContextResolver;
import org.galrerex.stone.commmon.base.ResultVO;
import org.galrerex.stone.commmon.exception.BusinessException;
import org.galrerex.stone.commmon.util.JsonUtil;
import org.galrerex.stone.commmon.util.ValueUtils;
import org.galrerex.stone.stoneComEx.common.filter.servlet.LoggingInterceptor;
import org.galrerex.stone.stoneComEx.util.IpUtil;
import org.galrerex.stone.stoneComEx.util.StringUtil;

/**
 * Order -2 places this handler ahead of exception handlers with a higher order value, so it sees
 * errors before they do.
 */
@Component
@Order(-2)
public class OtherFluxErrorController extends DefaultErrorWebExceptionHandler {

  /**
   * Turns the code text or a fixed key into a message for the resolved locale.
   */
  @Autowired
  private ReloadableResourceBundleMessageSource messageSource;

  @Autowired
  private LocaleContextResolver localeResolver;

  /**
   * Writes to the logger named bLog rather than one named after the class.
   */
  protected final Logger logger = LogManager.getLogger("bLog");

  public OtherFluxErrorController(ErrorAttributes errorAttributes,
                                  ResourceProperties resourceProperties,
                                  ServerProperties serverProperties,
                                  ApplicationContext applicationContext,
                                  ServerCodecConfigurer serverCodecConfigurer,
                                  ObjectProvider<List<ViewResolver>> viewResolversProvider) {
    // The inherited handler takes only the error section of the server properties.
    super(errorAttributes, resourceProperties, serverProperties.getError(), applicationContext);
    // Falls back to an empty list when no ViewResolver beans exist, so construction does not fail
    // without them.
    setViewResolvers(viewResolversProvider.getIfAvailable(Collections::emptyList));
    // Writers and readers must be set before anything is rendered, because the inherited rendering
    // serializes the body through them.
    setMessageWriters(serverCodecConfigurer.getWriters());
    setMessageReaders(serverCodecConfigurer.getReaders());
  }

  /**
   * includeStackTrace is ignored, so the body never carries a stack trace; the trace goes only to
   * the log.
   */
  protected Map<String, Object> getErrorAttributes(ServerRequest request, boolean includeStackTrace) {
    return getErrorMap(request);
  }

  private Map<String, Object> getErrorMap(ServerRequest request) {
    Locale locale = localeResolver.resolveLocaleContext(request.exchange()).getLocale();
    Throwable ex = super.getError(request);
    // Defaults for an unrecognized exception are HTTP 200, code -1 and the message stored under
    // key -1. The inherited renderErrorResponse reads the status entry to set the response status,
    // so every case except ResponseStatusException answers 200 and reports the failure only in
    // code.
    int status = HttpStatus.OK.value();
    int code = -1;
    String message = messageSource.getMessage(String.valueOf(code), null, locale);

    ResultVO errorMsg = new ResultVO();
    if (ex instanceof BusinessException) {
      code = ((BusinessException) ex).getCode();
      message = ValueUtils.isStringNull(((BusinessException) ex).getMessage());
      // Falls back to the message source when the exception has no text or its text is just the
      // code. For example, code 2001 with message "2001" looks up key 2001 with the exception's
      // args.
      if (!StringUtil.isNotEmpty(message) || message.equals(ValueUtils.isStringNull(code))) {
        message = messageSource.getMessage(String.valueOf(code), ((BusinessException) ex).getArgs(), locale);
      }
      errorMsg.setData(((BusinessException) ex).getData());
    } else if (ex instanceof ResponseStatusException) {
      ResponseStatusException responseStatusException = (ResponseStatusException) ex;
      // This is the only branch that changes the HTTP status. Code mirrors it, so a 404 gives
      // status 404 and code 404, and the message is the reason, which may be null.
      status = responseStatusException.getStatus().value();
      code = status;
      message = responseStatusException.getReason();
    } else if (ex instanceof DuplicateKeyException) {
      // Keeps code -1 and status 200 but uses the message under key 10001.
      message = messageSource.getMessage("10001", null, locale);
    }
    errorMsg.setCode(code + "");
    errorMsg.setMessage(message);
    Map<String, Object> result = new HashMap<>();
    result.put("status", status);
    result.put("code", code);
    result.put("message", message);
    // errors holds one ResultVO with the same code and message as the top-level fields, plus any
    // BusinessException data.
    result.put("errors", Arrays.asList(errorMsg));
    // Logs method, headers, URI, client IP, the resolved message and the full stack trace at error
    // level on each call.
    logger.error(MessageFormat.format("调用接口:{0} {1} {2} IP:{3} 异常信息:{4}{5}", request.methodName(), headersForLog(request), ValueUtils.isStringNull(request.uri().toString()), IpUtil.getIpByServerRequest(request), message, ExceptionUtils.getStackTrace(ex)));
    return result;
  }

  private Map<String, String> headersForLog(ServerRequest request) {
    // Copies the headers into a mutable map that keeps the first value per name, so replacing
    // values for logging leaves the request headers untouched.
    Map<String, String> headers = new HashMap<>(request.exchange().getRequest().getHeaders().toSingleValueMap());
    headers.replaceAll(LoggingInterceptor::headerValueForLog);
    return headers;
  }

  /**
   * Builds the same body as the boolean overload; the options are ignored.
   */
  protected Map<String, Object> getErrorAttributes(ServerRequest request, ErrorAttributeOptions options) {
    return getErrorMap(request);
  }

  protected RouterFunction<ServerResponse> getRoutingFunction(ErrorAttributes errorAttributes) {
    // Every request, HTML or not, goes to renderErrorResponse, so no error view is ever rendered
    // through the view resolvers.
    return RouterFunctions.route(RequestPredicates.all(), this::renderErrorResponse);
  }

  protected void logError(ServerRequest request, HttpStatus errorStatus) {
    Throwable ex = super.getError(request);
    MultiValueMap<String, String> params = request.queryParams();
    Map<String, List<String>> info = new HashMap<>();
    // The logged map starts from the query parameters, with each name keeping all of its values.
    info.putAll(params);
    Optional<MediaType> contentType = request.headers().contentType();
    contentType.ifPresent(mediaType -> {
      // Multipart bodies are left out. Other bodies are decoded as a Map, and whatever the
      // reference holds once subscribe() returns is logged as requestBody.
      if (!MediaType.MULTIPART_FORM_DATA.isCompatibleWith(mediaType)) {
        AtomicReference<Map> ref = new AtomicReference<>();
        request.bodyToMono(Map.class).doOnSuccessOrError((body, error) -> {
          ref.set(body);
        }).subscribe();
        info.put("requestBody", Arrays.asList(JsonUtil.toJson(ref.get())));
      }
    });
    logger.error(MessageFormat.format("调用接口:{0} {1} {2}调用参数:{3}  IP:{4} 异常信息:{5}", request.methodName(), headersForLog(request), ValueUtils.isStringNull(request.uri().toString()), JsonUtil.toJson(info), IpUtil.getIpByServerRequest(request), ExceptionUtils.getStackTrace(ex)));
  }
}
