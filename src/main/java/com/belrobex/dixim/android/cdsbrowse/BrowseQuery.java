/*
 * Turns a server, container, object, sort field and search strings into the pieces of a content
 * query: a URI from the browse contract, a selection with one LIKE test per search string, the
 * search strings themselves as its arguments, and an ORDER BY clause; instances are immutable and
 * only made through create.
 */
package com.belrobex.dixim.android.cdsbrowse;

import android.net.Uri;
import android.text.TextUtils;

import com.belrobex.dixim.android.definitions.CdsBrowseContract;

public class BrowseQuery
{
	public final String	serverUdn;
	public final String containerId;
	public final String	objectId;
	public final Uri	uri;
	public final String	selection;
	public final String[]	selectionArgs;
	public final String sortOrder;

	private BrowseQuery(String serverUdn, String containerId, String objectId,
	                    Uri uri,
	                    String selection, String[] selectionArgs, String sortOrder)
	{
		this.serverUdn = serverUdn;
		this.containerId = containerId;
		this.objectId = objectId;
		this.uri = uri;
		this.selection = selection;
		this.selectionArgs = selectionArgs;
		this.sortOrder = sortOrder;
	}

	/**
	 * Maps a sort field to an ORDER BY clause: null or empty gives "browse_index ASC", and any
	 * value other than the four listed returns null.
	 */
	private static String	toSortOrder(String sortField)
	{
		if (TextUtils.isEmpty(sortField))
			return "browse_index ASC";
		else if (sortField.equals("+dc:title"))
			return "title ASC";
		else if (sortField.equals("-dc:title"))
			return "title DESC";
		else if (sortField.equals("+dc:date"))
			return "date ASC";
		else if (sortField.equals("-dc:date"))
			return "date DESC";
		else
		{
			return null;
		}

	}

	public static BrowseQuery create(String serverUdn, String containerId, String objectId,
                                         String sortField, String[] searchStrings)
	{
		Uri uri = CdsBrowseContract.BrowseContract.buildBrowseUri(serverUdn, containerId, objectId);
		// searchStrings must be non-null because its length is read here; each string fills one ?
		// placeholder, in order.
		String selection = buildSearchSelection(searchStrings.length);
		String sortOrder = toSortOrder(sortField);

		// A non-empty sort field, even one toSortOrder does not recognise, adds the object_id
		// test; with no search strings the selection is just that test.
		if (!TextUtils.isEmpty(sortField))
		{
			if (TextUtils.isEmpty(selection))
			{
				selection = "";
			}
			else
			{
				selection += " AND ";
			}
			selection += " object_id IS NOT NULL";
		}
		return new BrowseQuery(serverUdn, containerId, objectId, uri, selection, searchStrings, sortOrder);
	}

	/**
	 * For 2 strings this yields " search_string LIKE '%' || ? || '%' AND search_string LIKE '%' ||
	 * ? || '%'"; for 0 it yields an empty string.
	 */
	private static String	buildSearchSelection(int stringCount)
	{
		final StringBuilder sb = new StringBuilder();
		for (int n = 0; n < stringCount; ++n)
		{
			sb.append(" ");
			sb.append("search_string");
			sb.append(" LIKE '%' || ? || '%'");
			if ((n + 1) < stringCount)
			{
				sb.append(" AND");
			}
		}

		return sb.toString();
	}
}
