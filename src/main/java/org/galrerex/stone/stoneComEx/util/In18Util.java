/*
 * Resolves localized error messages by numeric code, using a message source injected statically
 * and the locale stored in the current request's session.
 */
package org.galrerex.stone.stoneComEx.util;

import java.util.Locale;

import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.springframework.web.util.WebUtils;

public class In18Util {
    public static ReloadableResourceBundleMessageSource messageSource;

    /**
     * Must run before getError, which dereferences the static field.
     */
    public void setMessageSource(ReloadableResourceBundleMessageSource messageSource) {
        In18Util.messageSource = messageSource;
    }

    public static String getError(int code) {
        Locale locale = (Locale) WebUtils.getSessionAttribute(ThreadLocalRequestUtil.getRequest(),SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME);
        // Code 404 looks up key "id_404"; a missing key returns the empty default.
        return messageSource.getMessage("id_" + code,null,"", locale);
    }
}
