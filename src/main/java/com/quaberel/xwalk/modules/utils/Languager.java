/*
 * Gives the language code that Language uses to pick its asset file.
 */
package com.quaberel.xwalk.modules.utils;

public interface Languager {
    String getLang();
}
