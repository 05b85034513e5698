package com.fensatec.purchase;

/**
 * State of the current order: PAY_INTERFACE and PAYING are in progress, the others are final.
 */
public enum PayStatus {
    PAY_INTERFACE,
    PAYING,
    SUCCESS,
    PAY_FAILED,
    CANCELED,
    CONFIRM_FAILED
}
