/*
 * Gives the language code of the first locale in the context's configuration, for example "en".
 */
package com.common.common.utils;

import android.content.Context;

public class LocaleUtils {

    private static final LocaleUtils instance = new LocaleUtils();

    public static LocaleUtils getInstance() {
        return instance;
    }

    public String getLanguage(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
