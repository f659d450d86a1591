/*
 * Spring configuration for the servlet stack. It imports the web config, exception handler and
 * logging aspect. It declares the message source, a locale resolver, an In18Util wired to that
 * message source, and a request/response filter. The message source method is static, and AppFlux
 * calls it directly to reuse the same setup.
 */
package org.galrerex.stone.stoneComEx.common;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.galrerex.stone.stoneComEx.common.component.aop.LogWatchAOP;
import org.galrerex.stone.stoneComEx.common.component.servlet.ServletLocaleResolver;
import org.galrerex.stone.stoneComEx.common.component.servlet.SimpleWebConfig;
import org.galrerex.stone.stoneComEx.common.exception.servlet.SimpleException;
import org.galrerex.stone.stoneComEx.common.filter.servlet.ThreadLocalRequestAndResponseFilter;
import org.galrerex.stone.stoneComEx.util.In18Util;

/**
 * Spring MVC 运行环境, 由 {@link EnableApp} 引入
 */
@Configuration
@Import({SimpleWebConfig.class, SimpleException.class, LogWatchAOP.class})
public class App {

    /**
     * 国际化信息: 应用自己的 messages, 其次本库的 stoneComEx/messages
     *
     * @return ReloadableResourceBundleMessageSource
     */
    @Bean
    public static ReloadableResourceBundleMessageSource messageSource() {
        ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
        // Basenames are searched in order, so a key in the application's messages overrides the
        // same key in stoneComEx/messages.
        messageSource.setBasenames("classpath:messages", "classpath:stoneComEx/messages");
        messageSource.setDefaultEncoding("UTF-8");
        // With system-locale fallback off, a locale with no matching file resolves to the base
        // file rather than the server's default locale.
        messageSource.setFallbackToSystemLocale(false);
        return messageSource;
    }

    @Bean
    public ServletLocaleResolver servletLocaleResolver() {
        return new ServletLocaleResolver();
    }

    @Bean
    public In18Util in18Util(ReloadableResourceBundleMessageSource messageSource) {
        In18Util in18Util = new In18Util();
        in18Util.setMessageSource(messageSource);
        return in18Util;
    }

    @Bean
    public ThreadLocalRequestAndResponseFilter threadLocalRequestAndResponseFilter() {
        return new ThreadLocalRequestAndResponseFilter();
    }
}
