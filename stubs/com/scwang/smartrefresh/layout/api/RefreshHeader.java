/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh, not served by any registry): a header shown while refreshing (a View).
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader {
}
