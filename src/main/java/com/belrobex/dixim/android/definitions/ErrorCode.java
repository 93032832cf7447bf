/*
 * Three error kinds, each carrying a fixed int code from 1 to 3 that differs from its ordinal,
 * e.g. TIMEOUT has ordinal 0 but code 1.
 */
package com.belrobex.dixim.android.definitions;

/**
 * エラーコード。
 */
public enum ErrorCode {
    /** タイムアウト */
    TIMEOUT(1),
    /** 存在しないデバイス */
    NOT_EXIST_DEVICE(2),
    /** サーバーエラー */
    SERVER_ERROR(3);

    private final int code;

    private ErrorCode(int code) {
        this.code = code;
    }

    /** エラーコードを取得する。
     *
     * @return エラーコード
     */
    public int getCode() {
        return code;
    }
}
