package com.galvano.platform.common.database.model;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the Language table: a string in each language that has a column.
 */
public class JoypleLanguage {
    private static final String DEFAULT_LANGUAGE = "en";

    private final Map<String, String> mValues = new HashMap<String, String>();

    public JoypleLanguage(Cursor cursor) {
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            mValues.put(cursor.getColumnName(i), cursor.getString(i));
        }
    }

    /**
     * The string in that language, else in English.
     */
    public String getLanaguageValue(String languageCode) {
        String value = languageCode == null ? null : mValues.get(languageCode);
        if (value == null || value.isEmpty()) {
            value = mValues.get(DEFAULT_LANGUAGE);
        }
        return value == null ? "" : value;
    }
}
