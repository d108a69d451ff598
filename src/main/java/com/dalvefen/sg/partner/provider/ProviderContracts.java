/*
 * Defines the content-provider authority, table name, column names and content URI for stored
 * application records, so the provider and its clients build queries from one shared set of
 * strings.
 */
package com.dalvefen.sg.partner.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ProviderContracts {
	
	public static final String AUTHORITY = "com.dalvefen.sg.partner.provider";
	/**
	 * Every content URI in this contract is built by appending a path to this prefix.
	 */
	public static final String URI_PREFIX = "content://" + AUTHORITY + "/";

	
	public static final class Application implements BaseColumns {
		public static final String APPLICATION_TABLE = "dalvefen_sg_apps";
                
                public static final String COL_APPS_NAME = "app_name";
                public static final String COL_APPS_PACKAGE = "app_package";
                public static final String COL_VERSION_CODE = "app_version_code";
                public static final String COL_VERSION_NAME = "app_version_name";
                public static final String COL_APPS_DESC = "app_apps_desc";
                public static final String COL_APPS_PUBLISHER_NAME = "app_publisher_name";
                public static final String COL_STORE_PACKAGE_NAME = "app_store_package_name";
                public static final String COL_APPS_TIMESTAMP = "app_time_stamp";
                public static final String COL_APPS_MD5 = "app_md5";

                /**
                 * Holds the nine data columns in declaration order; the _id column inherited from
                 * BaseColumns is not among them, so projections that need it must add it.
                 */
                public static final String[] ALL_COLUMNS = new String[]{COL_APPS_NAME,COL_APPS_PACKAGE,COL_VERSION_CODE,
                    COL_VERSION_NAME,COL_APPS_DESC,COL_APPS_PUBLISHER_NAME,COL_STORE_PACKAGE_NAME,COL_APPS_TIMESTAMP,COL_APPS_MD5};
                
                /**
                 * Resolves to URI_PREFIX followed by the table name, so the table is addressed by
                 * its own name as the single path segment.
                 */
                public static final Uri CONTENT_URI = Uri.parse(URI_PREFIX + APPLICATION_TABLE);

	
	}

	
}
