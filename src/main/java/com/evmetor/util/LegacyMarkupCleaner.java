/*
 * Strips legacy tags like <b>, </m:note> or <center/>, keeping the text between them.
 */
package com.evmetor.util;

/**
 * Removes legacy markup tags.
 */
public class LegacyMarkupCleaner {

    public static String cleanLegacyMarkup(String text) {
        return text.replaceAll("</?(m:)?(note|center|left|right|b(old)?|i(talic)?|u(nderline)?)(/?)>", "");
    }

}
