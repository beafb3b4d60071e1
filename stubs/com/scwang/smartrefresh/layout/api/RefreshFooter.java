/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh, not served by any registry): a footer shown while loading more (a View).
 */
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter {
}
