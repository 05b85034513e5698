/*
 * Reports the keyboard languages the user has enabled and a best guess at the one in use, read
 * from InputMethodManager and secure settings. Both public entry points wrap private workers in
 * catch-all handlers, so callers get an empty list or an empty string instead of an exception. A
 * subtype's language comes from its language tag, then its locale string, then key=value pairs in
 * its extra value, and only subtypes whose mode is "keyboard" count. The current language goes
 * through a chain of fallbacks: the current subtype, a hash match, the default IME's first
 * keyboard subtype, other IMEs, and finally the first enabled language.
 */
package com.fensatec.common.runtime;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.fensatec.common.log.FNLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class InputMethod {
    private static final String TAG = "InputMethod";

    // 1、此函数不应该抛出异常。
    public static List<String> getEnabledInputLanguages(Context context) {
        try {
            List<String> result = collectEnabledInputLanguages(context);
            FNLog.d(TAG, "getEnabledInputLanguages >> result:" + result);
            return result;
        } catch (Exception e) {
            FNLog.e(TAG, "getEnabledInputLanguages >> unexpected exception:" + e.getMessage());
            // A fresh empty list is returned on failure, so callers can add to the result without
            // a null check.
            return new ArrayList<>();
        }
    }

    // 2、此函数不应该抛出异常。
    public static String getCurrentInputLanguage(Context context) {
        try {
            return resolveCurrentInputLanguage(context);
        } catch (Exception e) {
            FNLog.e(TAG, "getCurrentInputLanguage >> unexpected exception:" + e.getMessage());
            return "";
        }
    }

    /**
     * Tries each source in turn and stops at the first non-empty language. A non-keyboard current
     * subtype, such as a voice mode, ends the search at once with an empty result.
     */
    private static String resolveCurrentInputLanguage(Context context) {
        FNLog.d(TAG, "getCurrentInputLanguage >> device:" + Build.MANUFACTURER +
                " model:" + Build.MODEL + " sdk:" + Build.VERSION.SDK_INT);

        if (context == null) {
            FNLog.w(TAG, "getCurrentInputLanguage >> context is null");
            return "";
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            FNLog.w(TAG, "getCurrentInputLanguage >> imm is null");
            return "";
        }

        InputMethodSubtype currentSubtype = imm.getCurrentInputMethodSubtype();

        // A keyboard subtype that yields no language is not final: control falls through to the
        // fallbacks below, just as when no subtype is reported.
        if (currentSubtype != null) {
            String mode = currentSubtype.getMode();
            if ("keyboard".equals(mode)) {
                String result = parseLanguageFromSubtype(currentSubtype);
                if (!result.isEmpty()) {
                    FNLog.d(TAG, "getCurrentInputLanguage >> result:" + result);
                    return result;
                }
            } else {
                FNLog.d(TAG, "getCurrentInputLanguage >> not keyboard mode, mode:" + mode);
                return "";
            }
        } else {
            FNLog.w(TAG, "getCurrentInputLanguage >> currentSubtype is null, trying fallback");
        }

        // currentSubtype may be null here; the fallback then reads the selected subtype from
        // settings instead of hashing it.
        String fallbackResult = getCurrentInputLanguageFallback(context, imm, currentSubtype);
        if (!fallbackResult.isEmpty()) {
            return fallbackResult;
        }

        // This last resort picks the first entry in first-seen order, which follows the
        // enabled-IME list and then each IME's enabled subtypes.
        List<String> enabledLanguages = collectEnabledInputLanguages(context);
        if (!enabledLanguages.isEmpty()) {
            String firstLanguage = enabledLanguages.get(0);
            FNLog.d(TAG, "getCurrentInputLanguage >> fallback imeList_first:" + firstLanguage);
            return firstLanguage;
        }

        FNLog.w(TAG, "getCurrentInputLanguage >> all fallback failed, returning empty");
        return "";
    }

    private static List<String> collectEnabledInputLanguages(Context context) {
        // The LinkedHashSet drops duplicates but keeps first-seen order, so two IMEs that both
        // offer "en-US" yield one "en-US" in the position where it first appeared.
        LinkedHashSet<String> languages = new LinkedHashSet<>();
        try {
            if (context == null) {
                FNLog.w(TAG, "getEnabledInputLanguages >> context is null");
                return new ArrayList<>();
            }

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                FNLog.w(TAG, "getEnabledInputLanguages >> imm is null");
                return new ArrayList<>();
            }

            List<InputMethodInfo> enabledMethods = safeEnabledInputMethodList(imm);
            if (enabledMethods.isEmpty()) {
                FNLog.w(TAG, "getEnabledInputLanguages >> enabledMethods is empty");
                return new ArrayList<>();
            }

            FNLog.d(TAG, "getEnabledInputLanguages >> enabledMethodCount:" + enabledMethods.size() +
                    " device:" + Build.MANUFACTURER + " model:" + Build.MODEL);
            for (InputMethodInfo info : enabledMethods) {
                collectEnabledKeyboardLanguages(imm, info, languages);
            }
        } catch (Exception e) {
            FNLog.e(TAG, "getEnabledInputLanguages >> exception:" + e.getMessage());
        }
        return new ArrayList<>(languages);
    }

    /**
     * Runs three searches in order and returns the first non-empty result: a subtype hash match,
     * the first keyboard language of the default IME, then a sweep of the other enabled IMEs.
     */
    private static String getCurrentInputLanguageFallback(Context context, InputMethodManager imm,
                                                          InputMethodSubtype currentSubtype) {
        try {
            // currentIme is the id of the default IME and may be null or empty, in which case the
            // hash match searches every enabled IME.
            String currentIme = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD
            );

            // -1 is the "nothing known" value that resolveTargetSubtypeHash returns when the
            // setting is absent, so the hash search is skipped in that case.
            int expectedSubtypeHash = resolveTargetSubtypeHash(context, currentSubtype);
            if (expectedSubtypeHash != -1) {
                String result = extractLanguageBySubtypeHash(imm, currentIme, expectedSubtypeHash);
                if (!result.isEmpty()) {
                    FNLog.d(TAG, "getCurrentInputLanguage >> fallback hash_match:" + result);
                    return result;
                }
            }

            if (currentIme != null && !currentIme.isEmpty()) {
                List<InputMethodInfo> enabledMethods = safeEnabledInputMethodList(imm);
                for (InputMethodInfo info : enabledMethods) {
                    if (info != null && currentIme.equals(info.getId())) {
                        String result = extractFirstLanguageFromMethod(imm, info);
                        if (!result.isEmpty()) {
                            FNLog.d(TAG, "getCurrentInputLanguage >> fallback current_ime_first:" + result);
                            return result;
                        }
                        // Once the default IME is found, the loop stops even if that IME yielded
                        // nothing, leaving the other IMEs to the sweep below.
                        break;
                    }
                }
            }

            String result = sweepOtherMethodsForLanguage(imm, currentIme);
            if (!result.isEmpty()) {
                FNLog.d(TAG, "getCurrentInputLanguage >> fallback sweep:" + result);
                return result;
            }
        } catch (Exception e) {
            FNLog.e(TAG, "getCurrentInputLanguage >> fallback exception:" + e.getMessage());
        }
        return "";
    }

    /**
     * Uses the live subtype's hashCode when one exists. Otherwise it reads the selected-subtype
     * setting, which the code treats as a subtype hash code, with -1 when it is unset.
     */
    private static int resolveTargetSubtypeHash(Context context, InputMethodSubtype currentSubtype) {
        if (currentSubtype != null) {
            return currentSubtype.hashCode();
        }
        return Settings.Secure.getInt(
                context.getContentResolver(),
                Settings.Secure.SELECTED_INPUT_METHOD_SUBTYPE,
                -1
        );
    }

    /**
     * Returns the parsed language of the first keyboard-mode subtype whose hash matches, even when
     * that parse is empty; non-keyboard matches are skipped so the search goes on.
     */
    private static String extractLanguageBySubtypeHash(InputMethodManager imm,
                                                       String currentIme,
                                                       int expectedSubtypeHash) {
        List<InputMethodInfo> enabledMethods = safeEnabledInputMethodList(imm);
        for (InputMethodInfo info : enabledMethods) {
            if (info == null) {
                continue;
            }
            if (currentIme != null && !currentIme.isEmpty() && !currentIme.equals(info.getId())) {
                continue;
            }

            InputMethodSubtype matched = findSubtypeByHash(imm, info, expectedSubtypeHash);
            if (matched == null) {
                continue;
            }
            String mode = matched.getMode();
            if ("keyboard".equals(mode)) {
                return parseLanguageFromSubtype(matched);
            }
        }
        return "";
    }

    /**
     * Searches the enabled subtypes first, then every subtype the IME declares, so a hash still
     * matches a subtype that is not in the enabled list.
     */
    private static InputMethodSubtype findSubtypeByHash(InputMethodManager imm,
                                                        InputMethodInfo info,
                                                        int expectedSubtypeHash) {
        List<InputMethodSubtype> enabledSubtypes = safeEnabledInputMethodSubtypeList(imm, info);
        InputMethodSubtype matched = findSubtypeInList(enabledSubtypes, expectedSubtypeHash);
        if (matched != null) {
            return matched;
        }

        for (int i = 0; i < info.getSubtypeCount(); i++) {
            InputMethodSubtype subtype = info.getSubtypeAt(i);
            if (subtype != null && subtype.hashCode() == expectedSubtypeHash) {
                return subtype;
            }
        }
        return null;
    }

    private static InputMethodSubtype findSubtypeInList(List<InputMethodSubtype> subtypes, int expectedSubtypeHash) {
        for (InputMethodSubtype subtype : subtypes) {
            if (subtype != null && subtype.hashCode() == expectedSubtypeHash) {
                return subtype;
            }
        }
        return null;
    }

    /**
     * Adds into the caller's set, which collects across all IMEs. Null subtypes, non-keyboard
     * modes and unparsable subtypes are skipped.
     */
    private static void collectEnabledKeyboardLanguages(InputMethodManager imm,
                                                        InputMethodInfo info,
                                                        Set<String> languages) {
        if (info == null) {
            return;
        }

        List<InputMethodSubtype> enabledSubtypes = safeEnabledInputMethodSubtypeList(imm, info);
        for (InputMethodSubtype subtype : enabledSubtypes) {
            if (subtype == null) {
                continue;
            }
            String mode = subtype.getMode();
            if (!"keyboard".equals(mode)) {
                continue;
            }
            String language = parseLanguageFromSubtype(subtype);
            if (!language.isEmpty()) {
                languages.add(language);
            }
        }
    }

    /**
     * Returns the first non-empty keyboard language in the IME's enabled-subtype order, or an
     * empty string.
     */
    private static String extractFirstLanguageFromMethod(InputMethodManager imm, InputMethodInfo info) {
        if (info == null) {
            return "";
        }

        List<InputMethodSubtype> enabledSubtypes = safeEnabledInputMethodSubtypeList(imm, info);
        for (InputMethodSubtype subtype : enabledSubtypes) {
            if (subtype == null) {
                continue;
            }
            String mode = subtype.getMode();
            if (!"keyboard".equals(mode)) {
                continue;
            }

            String result = parseLanguageFromSubtype(subtype);
            if (!result.isEmpty()) {
                return result;
            }
        }
        return "";
    }

    private static String sweepOtherMethodsForLanguage(InputMethodManager imm, String currentIme) {
        List<InputMethodInfo> enabledMethods = safeEnabledInputMethodList(imm);
        for (InputMethodInfo info : enabledMethods) {
            if (info == null) {
                continue;
            }
            // The default IME is skipped here because the step before already tried it.
            if (currentIme != null && currentIme.equals(info.getId())) {
                continue;
            }

            String result = extractFirstLanguageFromMethod(imm, info);
            if (!result.isEmpty()) {
                return result;
            }
        }
        return "";
    }

    /**
     * A null list from the manager becomes an empty one, so callers can loop without a null check.
     */
    private static List<InputMethodInfo> safeEnabledInputMethodList(InputMethodManager imm) {
        List<InputMethodInfo> list = imm.getEnabledInputMethodList();
        return list == null ? Collections.<InputMethodInfo>emptyList() : list;
    }

    private static List<InputMethodSubtype> safeEnabledInputMethodSubtypeList(InputMethodManager imm,
                                                                               InputMethodInfo info) {
        // Passing true also returns subtypes that are enabled only implicitly.
        List<InputMethodSubtype> list = imm.getEnabledInputMethodSubtypeList(info, true);
        return list == null ? Collections.<InputMethodSubtype>emptyList() : list;
    }

    /**
     * Falls back to the extra value only when neither the language tag nor the locale gives a
     * language.
     */
    private static String parseLanguageFromSubtype(InputMethodSubtype subtype) {
        String language = parseLanguageTagOrLocale(subtype);
        if (!language.isEmpty()) {
            return language;
        }
        return parseLanguageFromExtraValue(subtype.getExtraValue());
    }

    private static String parseLanguageTagOrLocale(InputMethodSubtype subtype) {
        String language = parseLanguageTag(subtype.getLanguageTag());
        if (!language.isEmpty()) {
            return language;
        }
        return parseLocaleString(subtype.getLocale());
    }

    /**
     * Locale.forLanguageTag serves only as a check. The tag is returned as given, so "en-US"
     * parses to language "en" and "en-US" comes back, while a tag with no usable language yields
     * an empty string.
     */
    private static String parseLanguageTag(String languageTag) {
        if (languageTag == null || languageTag.isEmpty()) {
            return "";
        }

        try {
            String language = Locale.forLanguageTag(languageTag).getLanguage();
            if (language != null && !language.isEmpty()) {
                return languageTag;
            }
        } catch (Exception e) {
            FNLog.w(TAG, "parseLanguageTag >> failed, languageTag:" + languageTag);
        }
        return "";
    }

    /**
     * Returns the input unchanged once it parses to a non-empty language, so results keep their
     * own separator: "zh_CN" splits into "zh" and "CN", has language "zh", and comes back as
     * "zh_CN". The split limit of 2 puts anything after the second underscore into the country
     * part.
     */
    private static String parseLocaleString(String localeString) {
        if (localeString == null || localeString.isEmpty()) {
            return "";
        }

        try {
            Locale locale;
            if (localeString.contains("-")) {
                locale = Locale.forLanguageTag(localeString);
            } else if (localeString.contains("_")) {
                String[] parts = localeString.split("_", 2);
                locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
            } else {
                locale = new Locale(localeString);
            }

            String language = locale.getLanguage();
            if (language != null && !language.isEmpty()) {
                return localeString;
            }
        } catch (Exception e) {
            FNLog.w(TAG, "parseLocaleString >> failed, localeString:" + localeString);
        }
        return "";
    }

    /**
     * Reads a comma-separated list of key=value items. For example, "AsciiCapable,locale=fr_CA"
     * skips the first item, which has no '=', matches the key "locale", and returns "fr_CA".
     */
    private static String parseLanguageFromExtraValue(String extraValue) {
        if (extraValue == null || extraValue.isEmpty()) {
            return "";
        }

        String[] pairs = extraValue.split(",");
        for (String pair : pairs) {
            String item = pair.trim();
            int equalIndex = item.indexOf('=');
            // equalIndex of -1 (no '=') or 0 (empty key, as in "=en") both skip the item.
            if (equalIndex <= 0) {
                continue;
            }

            // Keys are lowercased with Locale.US, so "KeyboardLocale" matches whatever the device
            // locale is.
            String key = item.substring(0, equalIndex).trim().toLowerCase(Locale.US);
            if (!"keyboardlocale".equals(key) && !"locale".equals(key) && !"language".equals(key)) {
                continue;
            }

            String value = item.substring(equalIndex + 1).trim();
            String language = parseLocaleString(value);
            if (!language.isEmpty()) {
                return language;
            }
        }
        return "";
    }
}
