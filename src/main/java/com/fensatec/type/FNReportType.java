package com.fensatec.type;

/**
 * Role action reported through FNSdk.reportActionData.
 */
public enum FNReportType {
    Login,
    CreateRole,
    GuideFinish
}
