package com.belrobex.dixim.android.definitions;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public class CdsBrowseContract {
    public static final String cacheAuthority = BaseApplication.getAppPackageName() + ".CdsBrowseCacheProvider";

    private static final String mimePrefix = "vnd.belrobex.dixim.android.cdsbrowse.CdsBrowseProvider";

    /**
     * Position constants run from 0 to 3, with -1 as the invalid marker; invalidRowId also uses
     * -1, as a long.
     */
    public static final int invalidPosition = -1;
    public static final int firstPosition = 0;
    public static final int secondPosition = 1;
    public static final int thirdPosition = 2;
    public static final int fourthPosition = 3;
    public static final long invalidRowId = -1;

    /**
     * Joins the prefix and the type with a dot, e.g. type "container" gives the prefix followed by
     * ".container".
     */
    private static String buildMimeType(String type) {
        return mimePrefix + '.' + type;
    }

    private static Uri buildContentUri(String authority, String path) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .path(path)
                .build();
    }

    public interface ContainerColumns extends BaseColumns {

        String udn = "udn";

        String containerObjectId = "container_object_id";
        String filter = "filter";
        String sortCriteria = "sort_criteria";
        String additionalHeader = "additional_header";

        String updateId = "update_id";
        String totalCount = "total_count";
        String browseStatus = "browse_status";
        String expireDate = "expire_date";
    }

    public static final class ContainerContract implements ContainerColumns {
        public static final String path = "container";
        public static final String mimeType = buildMimeType(path);

        public static Uri buildContainerUri(String authority) {
            return buildContentUri(authority, path);
        }
    }

    public interface ContentsColumns extends BaseColumns {

        String containerRow = "container_row";

        String containerUpdateId = "container_update_id";
        String browseIndex = "browse_index";

        String objectId = "object_id";
        String upnpClass = "upnp_class";
        String title = "title";
        String date = "date";
        String searchString = "search_string";
        String didl = "didl";
        String remoteDidl = "remote_didl";
    }

    public static final class ContentsContract implements ContentsColumns {
        public static final String path = "contents";
        public static final String mimeType = buildMimeType(path);

        public static Uri buildContentsUri(String authority) {
            return buildContentUri(authority, path);
        }
    }

    /**
     * Holds the same ten names and values as ContentsColumns, apart from _ID from BaseColumns, so
     * a rename in one interface must be made in the other to keep the columnMap keys and the
     * contents columns in step.
     */
    public interface BrowseColumns extends BaseColumns {

        String browseIndex = "browse_index";
        String containerRow = "container_row";
        String containerUpdateId = "container_update_id";
        String objectId = "object_id";
        String upnpClass = "upnp_class";
        String title = "title";
        String date = "date";
        String searchString = "search_string";
        String didl = "didl";
        String remoteDidl = "remote_didl";
    }

    public static final class BrowseContract implements BrowseColumns {
        public static final String path = "browse";
        public static final String mimeType = buildMimeType(path);

        public static final Map<String, String> columnMap = buildColumnMap();

        /**
         * Maps each bare name to "contents.<name>", e.g. title to "contents.title" and _ID to
         * "contents._id". Names such as _id, which ContainerColumns also has through BaseColumns,
         * then stay unambiguous when both tables are in one query.
         */
        private static Map<String, String> buildColumnMap() {
            Map<String, String> map = new HashMap<>();
            map.put(_ID, ContentsContract.path + '.' + _ID);
            map.put(containerRow, ContentsContract.path + '.' + containerRow);
            map.put(containerUpdateId, ContentsContract.path + '.' + containerUpdateId);
            map.put(browseIndex, ContentsContract.path + '.' + browseIndex);
            map.put(objectId, ContentsContract.path + '.' + objectId);
            map.put(upnpClass, ContentsContract.path + '.' + upnpClass);
            map.put(title, ContentsContract.path + '.' + title);
            map.put(date, ContentsContract.path + '.' + date);
            map.put(searchString, ContentsContract.path + '.' + searchString);
            map.put(didl, ContentsContract.path + '.' + didl);
            map.put(remoteDidl, ContentsContract.path + '.' + remoteDidl);
            return map;
        }

        public static Uri buildBrowseUri(String authority, String filter, String sort) {
            return buildContentUri(authority, path).buildUpon()
                    .appendPath(filter)
                    .appendPath(sort)
                    .build();
        }
    }
}
