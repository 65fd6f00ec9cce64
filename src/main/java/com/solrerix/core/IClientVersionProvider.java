package com.solrerix.core;

/**
 * Provides the client version string.
 */
public interface IClientVersionProvider
{
    String getClientVersion();
}
