package com.fensatec.common.data;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.text.TextUtils;

import com.fensatec.common.log.FNLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Locale 工具类
 * <p>
 * 功能说明：
 * 1. 获取设备系统 Locale（忽略 per-app language，使用系统配置）
 * 2. 获取 App 当前语言（来自 Context.getResources().getConfiguration().getLocales()）
 * 3. 获取完整语言标签（如 zh-Hans-CN / en-US）
 * <p>
 * 设计原则：
 * - 语义清晰，职责单一
 * - 容错性强（null 防御）
 * - 使用 JDK 原生能力
 */
public class LocaleUtil {

    /**
     * 获取设备系统 Locale（忽略 per-app language）
     * 使用 Resources.getSystem().getConfiguration().getLocales() 获取系统配置的 Locale
     *
     * @return 设备系统 Locale
     */
    public static Locale getDeviceSystemLocale() {
        // Reads the system configuration, so a language applied through this class does not change
        // the result.
        return Resources.getSystem()
                .getConfiguration()
                .getLocales()
                .get(0);
    }

    /**
     * 获取设备系统语言列表。
     * <p>
     * 说明：
     * - 使用 Resources.getSystem() 获取系统配置，规避 per-app language 带来的配置叠加误判；
     * - 兜底语言由资源侧自行处理。
     *
     * @return 语言标签（如 zh-CN、en-US、ja-JP），解析失败时返回空集合
     */
    public static List<String> getDeviceSystemLanguages() {
        try {
            List<String> results = new ArrayList<>();
            // 使用系统配置的语言列表，而非进程内 per-app language 叠加配置
            LocaleList  locales = Resources.getSystem().getConfiguration().getLocales();
            for (int i = 0; i < locales.size(); i++) {
                Locale locale = locales.get(i);
                if (null == locale) {
                    continue;
                }
                String tag = getLocaleFullTag(locale);
                if (!TextUtils.isEmpty(tag)) {
                    results.add(tag);
                }
            }
            FNLog.d(TAG, "getDeviceSystemLanguages >> result:" + results);
            return results;
        } catch (Exception e) {
            FNLog.e(TAG, "getDeviceSystemLanguages >> unexpected exception:" + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * 获取当前进程 Locale 列表中的激活语言
     *
     * @return 当前进程激活的 Locale
     */
    public static Locale getProcessDefaultLocale() {
        // After applyLanguage this list holds only the single applied locale.
        return LocaleList.getDefault().get(0);
    }

    /**
     * 获取 App 当前语言
     * 语义：这是"App 当前运行时语言"，用于 UI、本地化、语言判断
     * 实现：使用 Context 的 Configuration 获取当前语言
     *
     * @param context 可用的 Context（可以是 Application Context）
     * @return 当前语言的 Locale
     */
    public static Locale getAppCurrentLocale(Context context) {
        if (context == null) {
            FNLog.w(TAG, "getAppCurrentLocale: context is null");
            // A null context falls back to the process default, which applyLanguage may already
            // have overridden.
            return getProcessDefaultLocale();
        }
        return context.getResources()
                .getConfiguration()
                .getLocales()
                .get(0);
    }

    /**
     * 获取语言代码（zh/en/ja 等）
     *
     * @param locale 输入的 Locale
     * @return 语言代码，如 zh
     */
    public static String getLanguageCode(Locale locale) {
        return locale.getLanguage();
    }

    /**
     * 获取国家代码（CN/US/JP 等）
     *
     * @param locale 输入的 Locale
     * @return 国家代码，如 CN、US，如果国家代码为空返回空字符串
     */
    public static String getCountryCode(Locale locale) {
        return locale.getCountry();
    }

    /**
     * 获取完整语言标签（包含脚本、国家等信息）
     *
     * @param locale 输入的 Locale
     * @return 完整语言标签，如 en-US, zh-Hans-CN
     */
    public static String getLocaleFullTag(Locale locale) {
        // 直接使用 Locale.toLanguageTag 返回完整语言标签（如 zh-Hans-CN、en-US）
        return locale.toLanguageTag();
    }

    /**
     * 应用语言到进程默认和上下文资源
     * <p>
     * - 通过 LocaleList.setDefault 和 Locale.setDefault 更新进程默认值
     * - 通过 Resources.updateConfiguration 更新上下文资源
     * - 语言标签无效时恢复覆盖前的进程默认语言
     *
     * @param context 可用的 Context（可以是 Application Context）
     * @param flag    语言代码（zh-CN, en-US, ja-JP, ko-KR, zh-TW, pt-BR, de-DE, ru-RU, en-GB等）
     */
    public static void applyLanguage(Context context, String flag) {
        // 防护：context 为空时跳过 resources 更新，避免 NPE
        if (context == null) {
            // Returns before touching the process defaults, so a null context leaves every locale
            // unchanged.
            FNLog.w(TAG, "applyLanguage: context is null, skip resources update");
            return;
        }
        // For an invalid flag this is the restored baseline, and resources are switched back to
        // it. Null means nothing was overridden, so resources stay as they are.
        Locale targetLocale = applyProcessDefaultLocale(flag);
        if (targetLocale == null) {
            return;
        }
        updateContextResources(context, targetLocale);
    }

    /**
     * 解析语言标签，并更新进程默认语言
     * @param flag 语言标签
     * @return 成功应用的语言；若 flag 非法则返回恢复后的基线语言，未捕获过基线时返回 null
     */
    private static Locale applyProcessDefaultLocale(String flag) {
        // 全局语言状态同步，避免与快照/回滚并发交织
        synchronized (LOCALE_LOCK) {
            Locale targetLocale = parseLanguage(flag);
            if (targetLocale != null) {
                // The baseline is captured only on the first override, so after several switches a
                // restore still returns to the language from before any override.
                captureBaselineIfNeeded();
                setProcessDefaultLocale(targetLocale);
                return targetLocale;
            }
            // An invalid or empty flag undoes the overrides instead of being ignored.
            return restoreProcessDefaultLocale();
        }
    }

    /**
     * 更新 Context 资源语言配置
     */
    private static void updateContextResources(Context context, Locale targetLocale) {
        if (context == null) {
            return;
        }
        if (targetLocale == null) {
            FNLog.e(TAG, "updateContextResources: locale is null");
            return;
        }
        Resources resources = context.getResources();
        // Works on a copy, so the live configuration changes only through updateConfiguration.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocales(new LocaleList(targetLocale));
        config.setLocale(targetLocale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static final String TAG = "LocaleUtil";

    private static Locale defaultLocaleBeforeOverride;
    private static LocaleList defaultLocaleListBeforeOverride;

    private static final Object LOCALE_LOCK = new Object();

    private static void captureBaselineIfNeeded() {
        if (defaultLocaleBeforeOverride != null) {
            return;
        }
        defaultLocaleBeforeOverride = Locale.getDefault();
        defaultLocaleListBeforeOverride = LocaleList.getDefault();
    }

    private static void setProcessDefaultLocale(Locale locale) {
        LocaleList.setDefault(new LocaleList(locale));
        Locale.setDefault(locale);
    }

    /**
     * 恢复应用语言覆盖前的进程默认语言。
     *
     * <p>调用方需持有 {@link #LOCALE_LOCK}，见 {@link #applyProcessDefaultLocale(String)}。</p>
     *
     * @return 若此前捕获过基线并成功恢复则返回恢复后的 {@link Locale}；从未 capture 过或已恢复过时返回 {@code null}
     */
    private static Locale restoreProcessDefaultLocale() {
        Locale savedDefaultLocale = defaultLocaleBeforeOverride;
        LocaleList savedDefaultLocaleList = defaultLocaleListBeforeOverride;
        // Clearing first makes the restore happen once. A second invalid flag returns null, and
        // the next valid one captures a fresh baseline.
        defaultLocaleBeforeOverride = null;
        defaultLocaleListBeforeOverride = null;
        if (savedDefaultLocale == null) {
            return null;
        }
        if (savedDefaultLocaleList != null) {
            LocaleList.setDefault(savedDefaultLocaleList);
        } else {
            LocaleList.setDefault(new LocaleList(savedDefaultLocale));
        }
        Locale.setDefault(savedDefaultLocale);
        return savedDefaultLocale;
    }

    private static Locale parseLanguage(String lang) {
        if (TextUtils.isEmpty(lang)) {
            return null;
        }
        // Accepts underscores, e.g. "zh_CN" becomes "zh-CN". An ill-formed tag comes back with an
        // empty language and is rejected.
        Locale locale = Locale.forLanguageTag(lang.replace('_', '-'));
        if (TextUtils.isEmpty(locale.getLanguage())) {
            FNLog.e(TAG, "parseLanguage: invalid lang " + lang);
            return null;
        }
        return locale;
    }

}
