/*
 * Holds injected repositories for map service detail layers, offline inspection types, offline
 * layers and offline map info, along with the session variables provider. It has no methods, and
 * its package-private fields can be read by code in the same package once they have been injected.
 */
package com.solrerix.tablet2.gis.ui;

import com.google.inject.Inject;
import com.solrerix.tablet2.gis.repositories.MapServiceDetailLayerSQLRepository;
import com.solrerix.tablet2.gis.repositories.OfflineInspectionTypeSQLRepository;
import com.solrerix.tablet2.gis.repositories.OfflineLayerSQLRepository;
import com.solrerix.tablet2.gis.repositories.OfflineMapInfoSQLRepository;
import com.solrerix.tablet2.providers.SessionVariablesProvider;

class CleanUpHelper
{
    @Inject
    MapServiceDetailLayerSQLRepository mapServiceDetailLayerSQLRepository;

    @Inject
    SessionVariablesProvider sessionVariablesProvider;

    @Inject
    OfflineInspectionTypeSQLRepository offlineInspectionTypeSQLRepository;

    @Inject
    OfflineLayerSQLRepository offlineLayerSQLRepository;

    @Inject
    OfflineMapInfoSQLRepository offlineMapInfoSQLRepository;
}
