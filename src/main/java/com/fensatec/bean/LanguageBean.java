/*
 * Builds a language tag of the form language-script-region and fills in a missing Chinese script
 * or region from the other. toString normalizes language, then script, then region. The order
 * matters because the script is derived from the region before the region is derived from the
 * script.
 */
package com.fensatec.bean;

import android.text.TextUtils;

public class LanguageBean {
    private String language; // 语言：zh  en
    private String region;   // 所属国家/地区：CN HK US TW
    private String script;   // 书写系统：印丁/罗马文（Latn）、韩文/谚文（Kore）、简体中文（Hans）、繁体中文（Hant）、日文（Jpan）

    public LanguageBean(){

    }

    /**
     * Only "yue" is rewritten, to "zh"; every other value, including an empty one, is kept.
     */
    private void normalizeLanguage() {
        if(TextUtils.isEmpty(language)) return;
        switch (language) {
            case "yue": {
                language = "zh";
                break;
            }
        }
    }

    /**
     * Acts only when script is empty and language is "zh": region HK, MO or TW gives Hant, and any
     * other or missing region gives Hans.
     */
    private void normalizeScript() {
        if(!TextUtils.isEmpty(script)) return;
        if(!language.equals("zh")) return;
        if("HK".equals(region) ||
                "MO".equals(region) ||
                "TW".equals(region)
        ) {
            script = "Hant";
        } else {
            script = "Hans";
        }
    }

    /**
     * Runs after normalizeScript, so for "zh" with no region the script is already set: Hant gives
     * TW, anything else gives CN.
     */
    public void normalizeRegion() {
        if(!TextUtils.isEmpty(region)) return;
        if(!language.equals("zh")) return;
        if(script.equals("Hant")) {
            region = "TW";
        } else {
            region = "CN";
        }
    }

    @Override
    public String toString() {
        normalizeLanguage();
        normalizeScript();
        normalizeRegion();
        StringBuilder builder = new StringBuilder();
        builder.append(language);
        if(!TextUtils.isEmpty(script)) {
            builder.append("-");
            builder.append(script);
        }
        if(!TextUtils.isEmpty(region)) {
            builder.append("-");
            builder.append(region);
        }
        return builder.toString();
    }

    public String getLanguage() {
        return language;
    }

    public String getRegion() {
        return region;
    }

    public String getScript() {
        return script;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
