/*
 * Times each call to a method annotated with LogWatch and writes one info line with the declaring
 * class, method name, elapsed milliseconds and arguments as JSON. The return value as JSON is
 * added unless the annotation's result() is 0. If the target throws, proceed rethrows and nothing
 * is logged.
 */
package org.galrerex.stone.stoneComEx.common.component.aop;

import java.lang.reflect.Method;
import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;
import org.galrerex.stone.commmon.util.JsonUtil;
import org.galrerex.stone.stoneComEx.common.component.base.LogWatch;

@Aspect
@Component
public class LogWatchAOP {

   protected final Logger logger = LogManager.getLogger(getClass());

   @Around("@annotation(org.galrerex.stone.stoneComEx.common.component.base.LogWatch)")
   public Object log(ProceedingJoinPoint joinPoint) throws Throwable {
      MethodSignature ms = (MethodSignature) joinPoint.getSignature();
      Method method = ms.getMethod();
      // 定义一个秒表,开始计时
      StopWatch watch = new StopWatch();
      // Started before proceed so the measured span covers the target call.
      watch.start();
      // 获取参数
      Object[] args = joinPoint.getArgs();
      LogWatch logWatch = method.getAnnotation(LogWatch.class);
      // 执行主方法
      Object result = joinPoint.proceed();
      // Stopped before any JSON conversion, so serialization is not counted; with one task,
      // getLastTaskTimeMillis is the whole span.
      watch.stop();
      // 获取执行方法的类名
      String simpleName = joinPoint.getSignature().getDeclaringType().getName();
      if (result instanceof Void || logWatch.result() == 0) {
         // MessageFormat formats the millisecond count with locale grouping, so 1234 may print as
         // 1,234.
         logger.info(MessageFormat.format("{0} 方法{1}执行时间{2} 参数{3}", simpleName, joinPoint.getSignature().getName(), watch.getLastTaskTimeMillis(),
               JsonUtil.toJson(args)));
         return result;
      }

      // 打印日志结果  MessageFormat字符串格式化工具类避免使用+号操作
      logger.info(MessageFormat.format("{0} 方法{1}执行时间{2} 参数{3} 结果{4}", simpleName, joinPoint.getSignature().getName(), watch.getLastTaskTimeMillis(),
            JsonUtil.toJson(args), JsonUtil.toJson(result)));
      return result;
   }
}
