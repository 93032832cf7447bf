/*
 * Four result kinds with fixed int codes from 2 to 5 that differ from their ordinals, e.g.
 * RESULT_SWITCH has ordinal 0 but code 2.
 */
package com.belrobex.dixim.android.definitions;

/**
 * 結果コード。
 */
public enum ResultCode {
    /** 結果スイッチ */
    RESULT_SWITCH(2),
    /** 結果戻る */
    RESULT_BACK(3),
    /** 結果不良 */
    RESULT_BAD(4),
    /** 結果完了 */
    RESULT_COMPLETE(5);

    private final int code;

    private ResultCode(int code) {
        this.code = code;
    }

    /** 結果コードを取得する。
     *
     * @return 結果コード
     */
    public int getCode() {
        return code;
    }
}
