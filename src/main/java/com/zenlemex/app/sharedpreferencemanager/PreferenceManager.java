/*
 * Declares typed access to one SharedPreferences store: raw access to the preferences and to an
 * editor, plus store and read pairs for String, boolean, int and float values keyed by name, with
 * defaults for missing keys left to the implementation.
 */
package com.zenlemex.app.sharedpreferencemanager;

import android.content.SharedPreferences;

public interface PreferenceManager {

    SharedPreferences getPreferences();

    SharedPreferences.Editor editPreferences();

    void storeStringValueInPreferences(String key, String value);

    String getStringValueFromPreferences(String key);

    void storeBooleanValueInPreferences(String key, boolean value);

    boolean getBooleanValueFromPreferences(String key);

    void storeIntegerValueInPreferences(String key, int value);

    int getIntegerValueFromPreferences(String key);

    void storeFloatValueInPreferences(String key, float value);

    float getFloatValueFromPreferences(String key);
}
