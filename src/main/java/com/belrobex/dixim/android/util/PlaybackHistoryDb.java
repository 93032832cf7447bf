/*
 * Writes playback history for music, photos and video through a ContentResolver to the tables
 * named in PlaybackHistoryUris. Each save first deletes any row with the same udn and object id,
 * inserts the new row, then trims the table to MAX_HISTORY_SIZE rows by _id. updateResumePoint
 * only rewrites the resume point of an existing video row.
 */
package com.belrobex.dixim.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class PlaybackHistoryDb {

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_UDN = "udn";
	public static final String COLUMN_OBJECT_ID = "object_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_DURATION = "duration";
	public static final String COLUMN_ALBUM = "album";
	public static final String COLUMN_CHANNEL_NAME = "channel_name";
	public static final String COLUMN_ARTIST = "artist";
	public static final String COLUMN_GENRE = "genre";
	public static final String COLUMN_RESUME_POINT = "resume_point";
	public static final String COLUMN_RATING = "rating";

	/**
	 * Public and not final, so a changed value applies to every later trim; it is the number of
	 * rows kept per table.
	 */
	public static int MAX_HISTORY_SIZE = 100;

	/**
	 * Returns true whenever it completes; the delete, insert and trim results do not affect the
	 * return value.
	 */
	public static boolean saveMusicHistory(ContentResolver resolver, String udn, String objectId, String title, String album, String artist, String genre, String duration) {
		ContentValues values = new ContentValues(7);
		values.put(PlaybackHistoryDb.COLUMN_UDN, udn);
		values.put(PlaybackHistoryDb.COLUMN_OBJECT_ID, objectId);
		values.put(PlaybackHistoryDb.COLUMN_TITLE, title);
		values.put(PlaybackHistoryDb.COLUMN_ALBUM, album);
		values.put(PlaybackHistoryDb.COLUMN_ARTIST, artist);
		values.put(PlaybackHistoryDb.COLUMN_GENRE, genre);
		values.put(PlaybackHistoryDb.COLUMN_DURATION, duration);
		// 同じコンテンツの履歴を削除する
		Uri uri = PlaybackHistoryUris.MUSIC_HISTORY_URI;
		// String.valueOf turns a null udn or object id into the text null, so such a call matches
		// only rows holding that text.
		resolver.delete(
			uri,
			PlaybackHistoryDb.COLUMN_UDN + " = ? AND " +
			PlaybackHistoryDb.COLUMN_OBJECT_ID + " = ?",
			new String[]{String.valueOf(udn), String.valueOf(objectId)});
		// 履歴を保存する
		resolver.insert(uri, values);
		
		// 最大件数を超えた古い履歴を削除する
		Cursor cursor = resolver.query(uri, new String[]{PlaybackHistoryDb.COLUMN_ID}, null, null, PlaybackHistoryDb.COLUMN_ID + " DESC");
		// Rows are sorted by _id descending, so larger ids count as newer; with 103 rows, position
		// 100 is the 101st newest, and deleting ids up to its id removes the 3 oldest, leaving
		// 100.
		if (MAX_HISTORY_SIZE < cursor.getCount()) {
			cursor.moveToPosition(MAX_HISTORY_SIZE);
			resolver.delete(uri, PlaybackHistoryDb.COLUMN_ID + " <= " + cursor.getInt(0), null);
		}
		cursor.close();
		return true;
	}

	/**
	 * Same delete, insert and trim steps as saveMusicHistory, on the photo table, with date and
	 * album in place of the music fields.
	 */
	public static boolean savePhotoHistory(ContentResolver resolver, String udn, String objectId, String title, String date, String album) {
		ContentValues values = new ContentValues(5);
		values.put(PlaybackHistoryDb.COLUMN_UDN, udn);
		values.put(PlaybackHistoryDb.COLUMN_OBJECT_ID, objectId);
		values.put(PlaybackHistoryDb.COLUMN_TITLE, title);
		values.put(PlaybackHistoryDb.COLUMN_DATE, date);
		values.put(PlaybackHistoryDb.COLUMN_ALBUM, album);
		// 同じコンテンツの履歴を削除する
		Uri uri = PlaybackHistoryUris.PHOTO_HISTORY_URI;
		resolver.delete(
			uri,
			PlaybackHistoryDb.COLUMN_UDN + " = ? AND " +
			PlaybackHistoryDb.COLUMN_OBJECT_ID + " = ?",
			new String[]{String.valueOf(udn), String.valueOf(objectId)});
		// 履歴を保存する
		resolver.insert(uri, values);
		
		// 最大件数を超えた古い履歴を削除する
		Cursor cursor = resolver.query(uri, new String[]{PlaybackHistoryDb.COLUMN_ID}, null, null, PlaybackHistoryDb.COLUMN_ID + " DESC");
		// The trim runs after the insert, so the limit includes the row just written.
		if (MAX_HISTORY_SIZE < cursor.getCount()) {
			cursor.moveToPosition(MAX_HISTORY_SIZE);
			resolver.delete(uri, PlaybackHistoryDb.COLUMN_ID + " <= " + cursor.getInt(0), null);
		}
		cursor.close();
		return true;
	}

	/**
	 * Writes nine fields, including resume point and rating; updateResumePoint can later change
	 * the resume point for the same udn and object id.
	 */
	public static boolean saveVideoHistory(ContentResolver resolver, String udn, String objectId, String title, String date, String duration, String album, String channelName, String resumePoint, String rating) {
		ContentValues values = new ContentValues(9);
		values.put(PlaybackHistoryDb.COLUMN_UDN, udn);
		values.put(PlaybackHistoryDb.COLUMN_OBJECT_ID, objectId);
		values.put(PlaybackHistoryDb.COLUMN_TITLE, title);
		values.put(PlaybackHistoryDb.COLUMN_DATE, date);
		values.put(PlaybackHistoryDb.COLUMN_DURATION, duration);
		values.put(PlaybackHistoryDb.COLUMN_ALBUM, album);
		values.put(PlaybackHistoryDb.COLUMN_CHANNEL_NAME, channelName);
		values.put(PlaybackHistoryDb.COLUMN_RESUME_POINT, resumePoint);
		values.put(PlaybackHistoryDb.COLUMN_RATING, rating);
		// 同じコンテンツの履歴を削除する
		Uri uri = PlaybackHistoryUris.VIDEO_HISTORY_URI;
		// Deleting the old row before inserting means a replayed video keeps the resume point
		// passed now, not its old one.
		resolver.delete(
			uri,
			PlaybackHistoryDb.COLUMN_UDN + " = ? AND " +
			PlaybackHistoryDb.COLUMN_OBJECT_ID + " = ?",
			new String[]{String.valueOf(udn), String.valueOf(objectId)});
		// 履歴を保存する
		resolver.insert(uri, values);
		
		// 最大件数を超えた古い履歴を削除する
		Cursor cursor = resolver.query(uri, new String[]{PlaybackHistoryDb.COLUMN_ID}, null, null, PlaybackHistoryDb.COLUMN_ID + " DESC");
		if (MAX_HISTORY_SIZE < cursor.getCount()) {
			cursor.moveToPosition(MAX_HISTORY_SIZE);
			resolver.delete(uri, PlaybackHistoryDb.COLUMN_ID + " <= " + cursor.getInt(0), null);
		}
		cursor.close();
		return true;
	}

	/**
	 * Touches only the video table and returns true only when exactly one row matched; no matching
	 * row gives false, and so do several rows with the same udn and object id, though all of them
	 * are still updated.
	 */
	public static boolean updateResumePoint(ContentResolver resolver, String udn, String objectId, String resumePoint) {
		ContentValues values = new ContentValues(1);
		values.put(PlaybackHistoryDb.COLUMN_RESUME_POINT, resumePoint);
		// 履歴を更新する
		Uri uri = PlaybackHistoryUris.VIDEO_HISTORY_URI;
		int result = resolver.update(
			uri,
			values,
			PlaybackHistoryDb.COLUMN_UDN + " = ? AND " +
			PlaybackHistoryDb.COLUMN_OBJECT_ID + " = ?",
			new String[]{String.valueOf(udn), String.valueOf(objectId)});
		return result == 1;
	}
}
