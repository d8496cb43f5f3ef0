/*
 * Enum singleton holding one LocaleContext: configure must run exactly once before
 * getLocaleContext is used, and breaking either rule throws IllegalStateException.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;

import java.util.Locale;

public enum LocaleContextHolder {
    INSTANCE;

    private LocaleContext mLocaleContext;

    public void configure(Context context, Locale locale) {
        // A second configure call throws instead of replacing the stored context.
        if (mLocaleContext != null) {
            throw new IllegalStateException("This class has already been configured");
        }
        mLocaleContext = new LocaleContext(context, locale);
    }

    public LocaleContext getLocaleContext() {
        if (mLocaleContext == null) {
            throw new IllegalStateException("Instance has not been configured.");
        }
        return mLocaleContext;
    }
}
