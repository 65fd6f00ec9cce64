/*
 * Logging contract whose two overloads take category and message in opposite orders.
 */
package com.solrerix.core;

public interface ILoggingService
{
    void Log(String category, String message, String detail, String title);
    void Log(String message, String category, Throwable ex);
}
