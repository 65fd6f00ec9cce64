/*
 * Closed set of four issue categories, declared in a fixed order.
 */
package com.solrerix.tablet2.offline;

public enum IssueType
{
    Conflict,

    ServerError,

    NeedsMoreInformation,

    ClientError
}
