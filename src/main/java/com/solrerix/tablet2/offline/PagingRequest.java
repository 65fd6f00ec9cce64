/*
 * Identifies which page of a paged result set to request.
 */
package com.solrerix.tablet2.offline;

public enum PagingRequest
{
    First,
    Previous,
    Next,
    Last;
}
