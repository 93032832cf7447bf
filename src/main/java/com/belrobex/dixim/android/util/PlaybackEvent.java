package com.belrobex.dixim.android.util;

import java.util.EventObject;

/**
 * Event handed to PlaybackListener.onPlaybackEvent. Every value is fixed at construction and has
 * no setter.
 */
public class PlaybackEvent extends EventObject
{
    /** イベントオブジェクトシリアルバージョンUID. */
    private static final long serialVersionUID = -1386767979544082218L;

    /** 状態. */
    private int state;

    /**
     * コンストラクタ.
     * 
     * @param source
     *            リスナーを設定したオブジェクト.
     * @param state
     *            プレイバックの状態.
     * @param target
     *            対象の装置種別.
     * @param message
     *            エラーメッセージ.
     * @param count
     *            最大リトライ回数.
     * @param total
     *            総レコード数.
     * @param position
     *            順序.
     * @param item
     *            現在実行中のメディアアイテム.
     */
    public PlaybackEvent(Object source, int state, NetworkErrorType target, String message, int count, int total, int position, MediaItemInfo item)
    {
        // EventObject throws IllegalArgumentException for a null source.
        super(source);
        this.state = state;
        this.target = target;
        this.message = message;
        this.count = count;
        this.total = total;
        this.position = position;
        this.item = item;
    }

    /** エラーメッセージ. */
    private String message;

    /** 対象の装置種別. */
    private NetworkErrorType target;

    /** 最大リトライ回数. */
    private int count;

    /** 総レコード数. */
    private int total;

    /** 順序. */
    private int position;

    /** 現在実行中のメディアアイテム. */
    private MediaItemInfo item;

    /**
     * イベントオブジェクトシリアルバージョンUID取得.
     * 
     * @return イベントオブジェクトシリアルバージョンUID.
     */
    public static long getSerialVersion()
    {
        // Changing serialVersionUID stops events serialized with the old value from deserializing.
        return serialVersionUID;
    }

    /**
     * 対象の装置種別取得.
     * 
     * @return 対象の装置種別.
     */
    public NetworkErrorType getTarget()
    {
        return target;
    }

    /**
     * 最大リトライ回数取得.
     * 
     * @return 最大リトライ回数.
     */
    public int getCount()
    {
        return count;
    }

    /**
     * 状態を取得.
     * 
     * @return 状態.
     */
    public int getState()
    {
        // state is a plain int and no range check is made here.
        return state;
    }

    public MediaItemInfo getItem()
    {
        return item;
    }

    /**
     * 総レコード数を取得.
     * 
     * @return 総レコード数.
     */
    public int getTotal()
    {
        return total;
    }

    /**
     * 順序を取得.
     * 
     * @return 順序.
     */
    public int getPosition()
    {
        return position;
    }

    /**
     * エラーメッセージを取得.
     * 
     * @return エラーメッセージ.
     */
    public String getMessage()
    {
        return message;
    }
}
