package com.solrerix.rest;

/**
 * A common interface for receiving the logging flags.
 */
public interface IUserSettingsProvider {
    /**
     * Returns the value in the settings which is indicated by "key."
     * @param key The name of the setting to return.
     * @param moduleId The module ID of the setting to return.
     * @return The value of the settings.
     */
    boolean getEnableFullLogging(String key, int moduleId);
}
