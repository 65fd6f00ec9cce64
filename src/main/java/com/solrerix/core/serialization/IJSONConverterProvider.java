/*
 * Binds the converter provider's parser type to Android's JsonReader.
 */
package com.solrerix.core.serialization;

import android.util.JsonReader;

public interface IJSONConverterProvider extends IConverterProvider<JsonReader>
{
}
