/*
 * Holds the immutable set of Custom Tab settings that CustomTabsDelegate reads when it builds the
 * intent. Values are collected in the nested Builder and copied into final fields, so an instance
 * never changes after build. Unset has three forms: null for the Integer and Boolean fields, UNSET
 * for the integer modes, and zero for the height and the animation ids. The delegate skips each of
 * these. DEFAULT is a single shared instance built from the Builder's initial values.
 */
package com.fensatec.common.widget.customtabs;

/**
 * Custom Tabs 配置项（不可变，Builder 构建）。
 *
 * <p>配置均在 {@link CustomTabsDelegate} 内应用，不支持时静默跳过。
 */
public final class CustomTabsOptions {

    /** 颜色方案（与 {@link androidx.browser.customtabs.CustomTabsIntent} 对齐）。 */
    public static final int COLOR_SCHEME_SYSTEM = 0;
    /**
     * Color scheme, share state and close button values are passed by reflection to
     * CustomTabsIntent.Builder unchanged, so they only take effect when they match what that
     * library expects.
     */
    public static final int COLOR_SCHEME_LIGHT = 1;
    public static final int COLOR_SCHEME_DARK = 2;

    /** 分享状态。 */
    public static final int SHARE_STATE_DEFAULT = 0;
    public static final int SHARE_STATE_ON = 1;
    public static final int SHARE_STATE_OFF = 2;

    /** 关闭按钮位置。 */
    public static final int CLOSE_BUTTON_POSITION_DEFAULT = 0;
    public static final int CLOSE_BUTTON_POSITION_START = 1;
    public static final int CLOSE_BUTTON_POSITION_END = 2;

    /** 部分高度 resize 行为。 */
    public static final int ACTIVITY_HEIGHT_DEFAULT = 0;
    /**
     * These behavior codes are mapped to CustomTabsIntent constants by the delegate rather than
     * passed as they are; a value outside them falls back to the default behavior.
     */
    public static final int ACTIVITY_HEIGHT_ADJUSTABLE = 1;
    public static final int ACTIVITY_HEIGHT_FIXED = 2;

    /** 表示“未设置”的整型哨兵。 */
    public static final int UNSET = -1;

    /** 默认配置：展示标题、不隐藏地址栏、自动选择浏览器。 */
    public static final CustomTabsOptions DEFAULT = builder().build();

    private final boolean showTitle;
    private final boolean urlBarHidingEnabled;
    private final Integer toolbarColor;
    /**
     * An empty string is treated like null when the provider is resolved.
     */
    private final String preferredPackage;

    private final Integer navigationBarColor;
    private final int colorScheme;
    private final int shareState;
    private final Boolean instantAppsEnabled;
    private final Boolean sendToExternalDefaultHandler;
    private final Boolean shareIdentityEnabled;
    private final Boolean bookmarksButtonEnabled;
    private final Boolean downloadButtonEnabled;
    private final int closeButtonPosition;
    /**
     * A value of zero or less disables the partial-height tab.
     */
    private final int initialActivityHeightPx;
    /**
     * UNSET makes the delegate use the library's one-argument height call.
     */
    private final int activityHeightResizeBehavior;
    /**
     * Animation resource ids, where zero means unset. Each enter/exit pair is applied when either
     * id in it is non-zero.
     */
    private final int startEnterAnim;
    private final int startExitAnim;
    private final int exitEnterAnim;
    private final int exitExitAnim;

    /**
     * Copies every Builder field, so later Builder changes do not affect options already built,
     * and one Builder can build several instances.
     */
    private CustomTabsOptions(Builder b) {
        this.showTitle = b.showTitle;
        this.urlBarHidingEnabled = b.urlBarHidingEnabled;
        this.toolbarColor = b.toolbarColor;
        this.navigationBarColor = b.navigationBarColor;
        this.preferredPackage = b.preferredPackage;
        this.colorScheme = b.colorScheme;
        this.shareState = b.shareState;
        this.instantAppsEnabled = b.instantAppsEnabled;
        this.sendToExternalDefaultHandler = b.sendToExternalDefaultHandler;
        this.shareIdentityEnabled = b.shareIdentityEnabled;
        this.bookmarksButtonEnabled = b.bookmarksButtonEnabled;
        this.downloadButtonEnabled = b.downloadButtonEnabled;
        this.closeButtonPosition = b.closeButtonPosition;
        this.initialActivityHeightPx = b.initialActivityHeightPx;
        this.activityHeightResizeBehavior = b.activityHeightResizeBehavior;
        this.startEnterAnim = b.startEnterAnim;
        this.startExitAnim = b.startExitAnim;
        this.exitEnterAnim = b.exitEnterAnim;
        this.exitExitAnim = b.exitExitAnim;
    }

    /**
     * Each call returns a new Builder holding the defaults, equal to DEFAULT.
     */
    public static Builder builder() {
        return new Builder();
    }

    public boolean showTitle() { return showTitle; }

    public boolean urlBarHidingEnabled() { return urlBarHidingEnabled; }

    /** 工具栏颜色；null 表示使用默认。 */
    public Integer toolbarColor() { return toolbarColor; }

    /** 导航栏颜色；null 表示不设置。 */
    public Integer navigationBarColor() { return navigationBarColor; }

    /** 首选浏览器包名；null 表示自动选择。 */
    public String preferredPackage() { return preferredPackage; }

    /**
     * UNSET when not chosen; otherwise passed raw to setColorScheme.
     */
    public int colorScheme() { return colorScheme; }

    public int shareState() { return shareState; }

    /** 三态；null 表示沿用浏览器默认。 */
    public Boolean instantAppsEnabled() { return instantAppsEnabled; }

    public Boolean sendToExternalDefaultHandler() { return sendToExternalDefaultHandler; }

    public Boolean shareIdentityEnabled() { return shareIdentityEnabled; }

    public Boolean bookmarksButtonEnabled() { return bookmarksButtonEnabled; }

    public Boolean downloadButtonEnabled() { return downloadButtonEnabled; }

    public int closeButtonPosition() { return closeButtonPosition; }

    public int initialActivityHeightPx() { return initialActivityHeightPx; }

    public int activityHeightResizeBehavior() { return activityHeightResizeBehavior; }

    public int startEnterAnim() { return startEnterAnim; }

    public int startExitAnim() { return startExitAnim; }

    public int exitEnterAnim() { return exitEnterAnim; }

    public int exitExitAnim() { return exitExitAnim; }

    /**
     * Starts with showTitle true, URL bar hiding off, the nullable fields null, the mode fields
     * UNSET, and the height and animation ids zero, which is exactly what DEFAULT holds.
     */
    public static final class Builder {

        private boolean showTitle = true;
        private boolean urlBarHidingEnabled;
        private Integer toolbarColor;
        private Integer navigationBarColor;
        private String preferredPackage;

        private int colorScheme = UNSET;
        private int shareState = UNSET;
        private Boolean instantAppsEnabled;
        private Boolean sendToExternalDefaultHandler;
        private Boolean shareIdentityEnabled;
        private Boolean bookmarksButtonEnabled;
        private Boolean downloadButtonEnabled;
        private int closeButtonPosition = UNSET;
        private int initialActivityHeightPx;
        private int activityHeightResizeBehavior = UNSET;
        private int startEnterAnim;
        private int startExitAnim;
        private int exitEnterAnim;
        private int exitExitAnim;

        public Builder showTitle(boolean v) { this.showTitle = v; return this; }

        public Builder urlBarHidingEnabled(boolean v) { this.urlBarHidingEnabled = v; return this; }

        /**
         * Autoboxes the color. Once set, it cannot be returned to null; a new Builder is needed to
         * drop it.
         */
        public Builder toolbarColor(int v) { this.toolbarColor = v; return this; }

        public Builder navigationBarColor(int v) { this.navigationBarColor = v; return this; }

        /**
         * Null or empty keeps provider choice automatic. A preferred package that resolves nothing
         * is retried without the preference.
         */
        public Builder preferredPackage(String v) { this.preferredPackage = v; return this; }

        public Builder colorScheme(int v) { this.colorScheme = v; return this; }

        public Builder shareState(int v) { this.shareState = v; return this; }

        /**
         * The Boolean setters take a primitive, so each one turns its field from null into an
         * explicit value that cannot be cleared again.
         */
        public Builder instantAppsEnabled(boolean v) { this.instantAppsEnabled = v; return this; }

        public Builder sendToExternalDefaultHandler(boolean v) {
            this.sendToExternalDefaultHandler = v;
            return this;
        }

        public Builder shareIdentityEnabled(boolean v) { this.shareIdentityEnabled = v; return this; }

        public Builder bookmarksButtonEnabled(boolean v) { this.bookmarksButtonEnabled = v; return this; }

        public Builder downloadButtonEnabled(boolean v) { this.downloadButtonEnabled = v; return this; }

        public Builder closeButtonPosition(int v) { this.closeButtonPosition = v; return this; }

        /**
         * Pixels. Zero, the default, or a negative value keeps a full-height tab.
         */
        public Builder initialActivityHeightPx(int v) { this.initialActivityHeightPx = v; return this; }

        public Builder activityHeightResizeBehavior(int v) {
            this.activityHeightResizeBehavior = v;
            return this;
        }

        /**
         * Resource ids for the animations used when the tab opens; passing 0, 0 leaves them unset.
         */
        public Builder startAnimation(int enterAnim, int exitAnim) {
            this.startEnterAnim = enterAnim;
            this.startExitAnim = exitAnim;
            return this;
        }

        /**
         * Resource ids for the animations used when the tab closes; passing 0, 0 leaves them
         * unset.
         */
        public Builder exitAnimation(int enterAnim, int exitAnim) {
            this.exitEnterAnim = enterAnim;
            this.exitExitAnim = exitAnim;
            return this;
        }

        /**
         * Performs no validation; values are checked only where the delegate or the library
         * applies them.
         */
        public CustomTabsOptions build() {
            return new CustomTabsOptions(this);
        }
    }
}
