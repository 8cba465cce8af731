package com.peldatia.locker.locale;

import java.util.Locale;

/**
 * 디바이스의 언어 장보를 지원한다.
 * 락커에서 지원하는 언어는 한국어, 영어, 일본어, 중국어간체, 중국어번체 이고 나머지는 영어가 기본값이다.
 */
public class LanguageHelper {
    /**
     * Only the language code is compared, so any country variant of these languages counts as
     * supported. Both Chinese entries yield the same code "zh".
     */
    public static final String SUPPORT_LANGUAGES[] = {
        Locale.KOREA.getLanguage(),
        Locale.US.getLanguage(),
        Locale.JAPAN.getLanguage(), 
        Locale.PRC.getLanguage(),
        Locale.TRADITIONAL_CHINESE.getLanguage()
    };
    
    /**
     * Same code as the fallback locale returned by getLocale.
     */
    public static final String DEFAULT_LANGUAGE = Locale.US.getLanguage();

    /**
     * 지원하는 언어로 Locale을 반환
     * 지원하지않는 언어는 영어로 반환을 해준다.
     */
    public static Locale getLocale() {
        // The device locale is returned unchanged when supported, so its country part is kept.
        Locale locale = Locale.getDefault();       
        if (!isLanguageSupported(locale)) {
            locale = Locale.US;
        }
        return locale;
    }
    
    /**
     * Locale 기준으로 해당언어 지원 여부 체크
     */
    public static boolean isLanguageSupported(Locale locale) {
        // Matches on the language code only. For example, ko_KR and ko both match "ko".
        boolean supported = false;
        for (String language : SUPPORT_LANGUAGES) {
            if (language.equals(locale.getLanguage())) {
                supported = true;
                break;
            }
        }
        
        return supported;
    }
}
