/*
 * Picks a legacy charset name for the default locale's language and checks that the runtime
 * supports it. It returns null when there is no locale, no language, an unmapped language or an
 * unsupported charset. Chinese is split by country: Taiwan, Hong Kong and Macao get BIG5, and
 * mainland China or any other country gets GBK.
 */
package com.zaldenex.filemanager.core;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Find the character set a people usually use by locale
 *
 */
public class LocaleCharset {
    public static String getDefaultCharset() {
        String charset = null;
        Locale locale = Locale.getDefault();

        if (locale == null) {
            return charset;
        }
        String language = locale.getLanguage();
        if (language == null) {
            return charset;
        }
        // Locale language codes are lowercase, such as "ja", so they are upper-cased to match the
        // cases; for example, ja_JP yields SHIFT_JIS.
        switch (language.toUpperCase()) {
            case "CS":  // CZECH
            case "HR":  // CROATIAN
            case "HU":  // HUNGARIAN
            case "PL":  // POLISH
                charset = "WINDOWS-1250";
                break;
            case "RU":  // RUSSIAN
            case "SR":  // SERBIAN
            case "MK":  // MACEDONIAN
                charset = "WINDOWS-1251";
                break;
            case "JA": // JAPANESE
                charset = "SHIFT_JIS";
                break;
            case "KO": // KOREAN
                charset = "EUC-KR";
                break;
            case "AR": // ARABIC
                charset = "WINDOWS-1256";
                break;
            case "TH": // THAI
                charset = "ISO-8859-11";
                break;
            case "TR": // TURKISH
                charset = "WINDOWS-1254";
                break;
            // An empty language, as in Locale.ROOT, gives null like any unlisted language.
            case "": // no language
                charset = null;
                break;
            case "ZH": // CHINESE
                String country = locale.getCountry();
                if ("CN".equalsIgnoreCase(country)) {
                    charset = "GBK"; // CHINA
                } else if ("TW".equalsIgnoreCase(country)) {
                    charset = "BIG5"; // TAIWAN
                } else if ("HK".equalsIgnoreCase(country)) {
                    charset = "BIG5"; // Hong Kong
                } else if ("MO".equalsIgnoreCase(country)) {
                    charset = "BIG5"; // Macao
                } else {
                    // A bare "zh" or any other region falls back to GBK.
                    charset = "GBK";
                }
                break;
            default:
                charset = null;
        }
        // check if supported
        if (charset != null) {
            // Each name is checked against this runtime, so callers never receive a charset that
            // Charset.forName would reject as unsupported.
            if (!Charset.isSupported(charset)) {
                charset = null;
            }
        }
        return charset;
    }
}
