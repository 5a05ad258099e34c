/*
 * Builds the asset path from the Languager's code and returns the file's text, or null when it
 * cannot be read.
 */
package com.quaberel.xwalk.modules.utils;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the language file www/lang/<lang>.json that ships with the app's assets.
 */
public class Language {
    private final Languager languager;

    public Language(Languager languager) {
        this.languager = languager;
    }

    public String getLangFile() {
        String path = "www/lang/" + languager.getLang() + ".json";
        // The Languager must also be a Context, or the cast throws ClassCastException; e.g. code
        // en reads www/lang/en.json.
        try (InputStream in = ((Context) languager).getAssets().open(path)) {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            Log.e("MO", "Cannot read language file " + path, e);
            return null;
        }
    }
}
