/*
 * Turns any Throwable thrown from annotated WebFlux controllers into a ResponseEntity whose body
 * carries code, data, message and a one-element errors list. handle resolves the locale from the
 * exchange, unwraps at most two levels of cause, maps the resulting exception type to a code and
 * localized message, logs it, and builds the body. Unless a ResponseStatusException is found, the
 * HTTP status stays 200 and the failure shows only in code and message.
 */
package org.galrerex.stone.stoneComEx.common.exception.server;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.DefaultMessageSourceResolvable;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.i18n.LocaleContextResolver;
import org.galrerex.stone.commmon.base.ResultVO;
import org.galrerex.stone.commmon.exception.BusinessException;
import org.galrerex.stone.commmon.util.ValueUtils;
import org.galrerex.stone.stoneComEx.util.StringUtil;

@ControllerAdvice
public class SimpleFluxException {
  private static final Log logger = LogFactory.getLog(SimpleFluxException.class);
  @Autowired
  private ReloadableResourceBundleMessageSource messageSource;
  @Autowired
  private LocaleContextResolver localeResolver;

  /**
   * Declared for Throwable, so it matches every exception type a controller throws.
   */
  @ExceptionHandler(value = {Throwable.class})
  public ResponseEntity handle(ServerWebExchange exchange, Throwable ex) {
    ServerHttpResponse response = exchange.getResponse();
    ResultVO errorMsg = new ResultVO();
    HttpStatus httpStatus = HttpStatus.OK;
    // Defaults are code -1 and the localized message under key -1, used for any exception that no
    // branch below recognizes.
    int code = -1;
    Locale locale = localeResolver.resolveLocaleContext(exchange).getLocale();
    String message = messageSource.getMessage(String.valueOf(code), null, locale);
    // Unwraps one InvocationTargetException layer, then one more layer if that cause is a
    // BusinessException or DuplicateKeyException. For example, wrapper ->
    // InvocationTargetException -> BusinessException ends on the BusinessException after two
    // steps; deeper nesting is not searched.
    if (ex.getCause() instanceof InvocationTargetException) {
      ex = ex.getCause();
    }
    if (ex.getCause() instanceof BusinessException) {
      ex = ex.getCause();
    } else if (ex.getCause() instanceof DuplicateKeyException) {
      ex = ex.getCause();
    }
    if (ex instanceof BusinessException) {
      code = ((BusinessException) ex).getCode();
      message = ValueUtils.isStringNull(((BusinessException) ex).getMessage());
      // Empty text, or text equal to the code, falls back to the message source keyed by the code
      // with the exception's args.
      if (!StringUtil.isNotEmpty(message) || message.equals(ValueUtils.isStringNull(code))) {
        message = messageSource.getMessage(String.valueOf(code), ((BusinessException) ex).getArgs(), locale);
      }

      errorMsg.setData(((BusinessException) ex).getData());
    } else if (ex instanceof ResponseStatusException) {
      message = ((ResponseStatusException) ex).getReason();
      // Sets the status on the exchange and in the returned entity alike; code stays -1.
      response.setStatusCode(((ResponseStatusException) ex).getStatus());
      httpStatus = ((ResponseStatusException) ex).getStatus();
    } else if (ex instanceof IllegalArgumentException) {
      message = ex.getMessage();
    } else if (ex instanceof MethodArgumentNotValidException) {
      MethodArgumentNotValidException methodArgumentNotValidException = (MethodArgumentNotValidException) ex;
      // Joins each validation error's default message with commas, so two field errors give "must
      // not be null,must be positive".
      message = methodArgumentNotValidException
        .getBindingResult().getAllErrors().stream()
        .map(DefaultMessageSourceResolvable::getDefaultMessage)
        .collect(Collectors.joining(","));
    } else if (ex instanceof DuplicateKeyException) {
      message = messageSource.getMessage("10001", null, locale);
    }
    errorMsg.setCode(code + "");
    errorMsg.setMessage(message);
    logger.error(message, ex);
    // Keys are code as text, data (set only for BusinessException), message and errors.
    Map responseMap = new HashMap<>();
    responseMap.put("code", errorMsg.getCode());
    responseMap.put("data", errorMsg.getData());
    responseMap.put("message", errorMsg.getMessage());
    // errors repeats the same code, message and data as a single ResultVO.
    responseMap.put("errors", Arrays.asList(errorMsg));
    return new ResponseEntity(responseMap, httpStatus);
  }
}
