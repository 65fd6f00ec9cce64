/*
 * Jackson-mapped offline dataset adding a New business object and TotalCountForUrl; unrecognized
 * JSON properties are skipped during deserialization.
 */
package com.solrerix.tablet2.offline.GoOffline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.offline.OfflineDataset;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCacheDataSet extends OfflineDataset {
    public ModuleBusinessObject New;
    public int TotalCountForUrl;
}
