/*
 * Clears cached offline SQL data that belongs to a data life. GetRepositories lazily builds one
 * list of 22 repositories, and that list is reused by the transaction chaining and by every clear.
 * ClearByLifeID deletes the life's rows from each repository and then deletes the life record
 * itself. ClearForCurrentOfflineSession and ClearAllProgramInventoryCaches only choose which lives
 * go through ClearByLifeID.
 */
package com.solrerix.tablet2.offline;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.core.IAction;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineAssetTreeFrameItemRepository;
import com.solrerix.tablet2.repositories.OfflineCategoryCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineDashboardFrameRepository;
import com.solrerix.tablet2.repositories.OfflineDashboardPluginRepository;
import com.solrerix.tablet2.repositories.OfflineDashboardRepository;
import com.solrerix.tablet2.repositories.OfflineDataDrillFrameItemRepository;
import com.solrerix.tablet2.repositories.OfflineDataSetEntryRepository;
import com.solrerix.tablet2.repositories.OfflineDataURLRepository;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;
import com.solrerix.tablet2.repositories.OfflineFieldRepository;
import com.solrerix.tablet2.repositories.OfflineFieldValidValueRepository;
import com.solrerix.tablet2.repositories.OfflineFormRepository;
import com.solrerix.tablet2.repositories.OfflineHeaderRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.OfflineNewObjectRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.OfflinePropertySetRepository;
import com.solrerix.tablet2.repositories.OfflineQuickLookupFrameItemRepository;
import com.solrerix.tablet2.repositories.OfflineSignatureSQLRepository;
import com.solrerix.tablet2.repositories.OfflineValueLookupManualEntryRepository;
import com.solrerix.tablet2.repositories.OfflineViewColumnRepository;
import com.solrerix.tablet2.repositories.dataobjects.DataLife;

import java.util.ArrayList;

/**
 * There is one instance per injector, so the cached repository list is built once and shared.
 */
@Singleton
public class OfflineDataFacilitator {
    @Inject OfflineFormRepository _formRepo;
    @Inject OfflineHeaderRepository _headerRepo;
    @Inject OfflineViewColumnRepository _columnRepo;
    @Inject OfflineObjectKeyRepository _keyRepo;
    @Inject DataLifeRepository _lifeRepo;
    @Inject OfflinePropertySetRepository _propertySetRepo;
    @Inject OfflineValueLookupManualEntryRepository _manualEntryRepo;
    @Inject OfflineModuleViewRepository _viewRepo;
    @Inject OfflineFieldRepository _fieldRepo;
    @Inject OfflineFieldValidValueRepository _valueRepo;
    @Inject OfflineCodedValueRepository _codedValueRepo;
    @Inject OfflineCategoryCodedValueRepository _categoryCodedValueRepo;
    @Inject OfflineDataSetEntryRepository _dataSetRepo;
    @Inject OfflineDataURLRepository _dataURLRepo;
    @Inject OfflineDocumentsSQLRepository _docRepo;
    @Inject DataOwnerRepository _ownerRepo;
    @Inject OfflineNewObjectRepository _newRepo;
    @Inject OfflineDashboardRepository _dashboardRepo;
    @Inject OfflineDashboardFrameRepository _frameRepo;
    @Inject OfflineDataDrillFrameItemRepository _drillRepo;
    @Inject OfflineAssetTreeFrameItemRepository _assetTreeRepo;
    @Inject OfflineDashboardPluginRepository _pluginRepo;
    @Inject OfflineQuickLookupFrameItemRepository _quickLookupRepo;
    @Inject OfflineSignatureSQLRepository _signatureRepo;

    /**
     * Stays null until the first GetRepositories call. _lifeRepo is left out because the life
     * record is removed separately after its data.
     */
    ArrayList<SQLRepository> _repos;

    /**
     * The insertion order here is the order in which repositories are cleared and handed to
     * ChainTransactions.
     */
    public ArrayList<SQLRepository> GetRepositories(){
        if (_repos == null){
            _repos = new ArrayList<>();
            _repos.add(_codedValueRepo);
            _repos.add(_categoryCodedValueRepo);
            _repos.add(_dataSetRepo);
            _repos.add(_dataURLRepo);
            _repos.add(_docRepo);
            _repos.add(_fieldRepo);
            _repos.add(_valueRepo);
            _repos.add(_formRepo);
            _repos.add(_headerRepo);
            _repos.add(_viewRepo);
            _repos.add(_keyRepo);
            _repos.add(_propertySetRepo);
            _repos.add(_columnRepo);
            _repos.add(_manualEntryRepo);
            _repos.add(_newRepo);
            _repos.add(_dashboardRepo);
            _repos.add(_frameRepo);
            _repos.add(_drillRepo);
            _repos.add(_assetTreeRepo);
            _repos.add(_pluginRepo);
            _repos.add(_quickLookupRepo);
            _repos.add(_signatureRepo);
        }
        return _repos;
    }

    /**
     * Passes the same repository list to the helper, along with the caller's allRequired flag.
     */
    public void ChainTransactions(IAction onComplete, boolean allRequired){
        AndroidHelperMethods.ChainTransactions(onComplete, allRequired, GetRepositories());
    }

    /**
     * The per-repository deletes run before the life record is deleted. If a repository delete
     * throws, the loop stops and the life record remains.
     */
    public void ClearByLifeID(int lifeID) {
        for (SQLRepository repo : GetRepositories()) {
            repo.DeleteAllForDataLife(lifeID);
        }
        _lifeRepo.DeleteByAutoNumber(lifeID);
    }

    public void ClearForCurrentOfflineSession() {
        // Clears only the life that GetLifeForOfflineSession returns for the offline session.
        ClearByLifeID(_lifeRepo.GetLifeForOfflineSession().ID);
    }

    public void ClearAllProgramInventoryCaches() {
        // Each program cache life is cleared in turn through the same per-life sequence.
        for(DataLife life : _lifeRepo.GetLivesForOfflineProgramCaches()){
            ClearByLifeID(life.ID);
        }
    }
}
