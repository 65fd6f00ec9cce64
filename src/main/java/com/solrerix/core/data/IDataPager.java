/*
 * Contract that supplies a page number and a page size for paged reads.
 */
package com.solrerix.core.data;

public interface IDataPager {
    int getPageNumber();

    int getPageSize();
}
