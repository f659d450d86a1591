/*
 * Spring configuration for the WebFlux stack: it imports its own web config and error handling
 * plus the shared logging aspect. It declares only the message source, with no locale resolver,
 * In18Util or filter beans.
 */
package org.galrerex.stone.stoneComEx.common;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.galrerex.stone.stoneComEx.common.component.aop.LogWatchAOP;
import org.galrerex.stone.stoneComEx.common.component.server.SimpleFluxWebConfig;
import org.galrerex.stone.stoneComEx.common.exception.server.OtherFluxErrorController;
import org.galrerex.stone.stoneComEx.common.exception.server.SimpleFluxException;

/**
 * WebFlux 运行环境, 由 {@link EnableAppFlux} 引入
 */
@Configuration
@Import({SimpleFluxWebConfig.class, SimpleFluxException.class, OtherFluxErrorController.class, LogWatchAOP.class})
public class AppFlux {

    /**
     * 国际化信息, 与 {@link App#messageSource()} 相同
     *
     * @return ReloadableResourceBundleMessageSource
     */
    @Bean
    public static ReloadableResourceBundleMessageSource messageSource() {
        // Delegates to the static App method, so both stacks get the same basenames, encoding and
        // locale fallback rule.
        return App.messageSource();
    }
}
