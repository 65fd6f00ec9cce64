/*
 * Lists recently used records from the local cache and, when one is tapped, attaches the file
 * shared into the host activity to that record. When online, a tap fetches the record from the
 * server; when offline, it looks up the record's key in the offline store. Either result goes to
 * UploadDocumentFromResult, which finds the shared Uri in the activity's intent. If storage
 * permission is granted, the file is copied locally and handed to a DocumentsPopup through the
 * injected DocumentsComposite, and a finished upload closes the task's activities. onCreateView
 * injects the dependencies before reading the cache, so nothing that uses them can run before it.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.PermissionsHelper;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.rest.communication.IOfflineStateProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.ModuleBusinessObjectProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.caches.BusinessObjectCache;
import com.solrerix.tablet2.caches.BusinessObjectReference;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.services.LoggingService;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class RecentsFragment extends ListFragment {


    @Inject
    private transient ModuleBusinessObjectProvider _businessObjectProvider;
    @Inject
    BusinessObjectCache _businessObjectCache;
    @Inject private IOfflineStateProvider _offlineStateProvider;
    @Inject private LoggingService _logging;
    @Inject private DocumentsComposite _documents;
    @Inject private OfflineObjectKeyRepository _offlineObjectKeyRepo;
    @Inject private FeedbackService _feedback;

    private LoadingIndicator _progress;
    private ListView _recentRecordsList;
    private ArrayList<BusinessObjectReference> _boReferenceList;
    /**
     * Request code passed along with the storage permission check.
     */
    private final int _PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 15000;
    private Context _context;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the upload callback, which casts it to an Activity to finish the task.
        _context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AndroidHelperMethods.RoboInject(this);
        // Reads the cache before inflating so that _boReferenceList is ready when DisplayRecents
        // builds the adapter.
        LoadRecentRecordsFromCache();
        View view = inflater.inflate(R.layout.recents_fragment, null);
        _progress = (LoadingIndicator) view.findViewById(R.id.progress);
        // Shown here and hidden again at the end of DisplayRecents, because the list is filled
        // synchronously in between.
        _progress.setVisibility(View.VISIBLE);
        view.setBackgroundResource(R.drawable.border_background);
        DisplayRecents(view);

        return view;
    }


    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        ListView listView = getListView();
        // Done here because getListView needs the view created in onCreateView.
        registerForContextMenu(listView);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int pos, long id) {
        BusinessObjectReference reference = (BusinessObjectReference)listView.getItemAtPosition(pos);
        // Offline state is read at tap time, so the same row can take either path.
        if (_offlineStateProvider.getIsOffline()) {
            RetrieveRecordFromOfflineDB(reference);
        }else{
            RetrieveRecordFromServer(reference);
        }
    }
    /***BEGIN PRIVATE METHODS***/

    private void LoadRecentRecordsFromCache() {
        LinkedList<BusinessObjectReference> linkedRecentRecords = _businessObjectCache.ReadCache(_context);
        _boReferenceList = new ArrayList<>(linkedRecentRecords);
    }

    private void DisplayRecents(View inflatedView) {
        // simple_list_item_1 shows each reference's toString text.
        ArrayAdapter<BusinessObjectReference> arrayAdapter = new ArrayAdapter<BusinessObjectReference>(getContext(), android.R.layout.simple_list_item_1, _boReferenceList);
        _recentRecordsList = (ListView) inflatedView.findViewById(android.R.id.list);
        _recentRecordsList.setAdapter(arrayAdapter);

        _progress.setVisibility(View.GONE);
    }

    private void UploadDocumentFromResult(Object result) {
        // The content to upload comes from the host activity's intent, not from the tapped record.
        Intent intentFromParent = getActivity().getIntent();

        Uri uri = GetUriFromIntentExtra(intentFromParent);

        // If share intent was not in expected format, try extra intent
        if (uri == null) {
            Intent nestedExtra = intentFromParent.getParcelableExtra(Intent.EXTRA_INTENT);
            uri = GetUriFromIntentExtra(nestedExtra);
        }

        if (uri != null) {
            UploadDocument(uri, result);
        } else {
            // With no Uri, nothing is uploaded and only this log entry records the failure.
            _logging.Log("Recents", "Failed to Retrieve Uri", "Result contained no valid Uri", result.toString());
        }
    }

    /**
     * Tries three places in order and returns the first non-null Uri: a single EXTRA_STREAM, then
     * the first entry of an EXTRA_STREAM list, then the intent's data. A null intent gives null.
     */
    private Uri GetUriFromIntentExtra(Intent i) {
        if (i == null)
            return null;

        // Try intent in format being intended
        Uri uri = i.getParcelableExtra(Intent.EXTRA_STREAM);

        if (uri != null)
            return uri;

        // Try a list of streams
        ArrayList<Uri> list = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (list != null && list.size() >= 1) {
            return list.get(0);
        }

        // Try getting uri directly via intent.getData
        uri = i.getData();

        if (uri != null)
            return uri;

        // Could not find valid uri
        return null;
    }

    private void UploadDocument(Uri uri, Object result) {

        // If the check returns false, nothing else happens in this method.
        if (PermissionsHelper.CheckReadExternalStoragePermissions(getContext(), _PERMISSION_REQUEST_READ_EXTERNAL_STORAGE, "Upload")) {
            // The shared content is copied to a local file, and the popup works with that file's
            // Uri.
            File f = AndroidHelperMethods.CopyAndGetFileFromUri(getContext(), uri);
            Object boReference = result;

            // Offline lookups pass an OfflineObjectKey, which is wrapped in a controller; server
            // results pass through as fetched.
            if (boReference instanceof OfflineObjectKey) {
                boReference = new OfflineObjectController((OfflineObjectKey) boReference, getActivity());
            }

            DocumentsPopup documentsPopup = new DocumentsPopup(getContext(), boReference, _offlineStateProvider.getIsOffline(), new SimpleUriHolder(Uri.fromFile(f)));

            // After an upload, finishAffinity closes this activity and any below it in the task
            // that share its affinity.
            documentsPopup.setUploadCallback(() -> {
                ActivityCompat.finishAffinity((Activity) _context);
            });
            _documents.SetDocumentsPopup(documentsPopup);

            // Registers the popup first, then asks for a description of the copied file in
            // add-existing mode.
            _documents.PromptForDocumentDescription(Uri.fromFile(f), DocumentsPopup.DOCUMENT_ADDEXISTING);
        }
    }

    private void RetrieveRecordFromServer(final BusinessObjectReference boReference) {

        RESTTask<ModuleBusinessObject> fetchBO = new RESTTask<ModuleBusinessObject>(getContext()) {

            @Override
            protected RESTCallResult<ModuleBusinessObject> Get() throws Exception {
                // Looks up the record by the module and AutoNumber of the tapped reference.
                return _businessObjectProvider.GetByID(boReference.ModuleID, boReference.AutoNumber);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ModuleBusinessObject>> resultArgs) {
                // An exception and an unsuccessful response both show the user the same message;
                // only the log entries differ.
                if (resultArgs.Error != null) {
                    _feedback.InformUser("There was an error fetching record. The record may no longer exist on the server.");
                    _logging.Log("Module Form Provider",
                            "Fetching Module Business Object", resultArgs.Error);
                    return;
                }

                if (!resultArgs.Value.isSuccess()) {
                    _feedback.InformUser("There was an error fetching record. The record may no longer exist on the server.");
                    _logging.Log("Recent Records",
                            "Record Retrieval",
                            "Fetching Form From Arguments",
                            "Unable to fetch business object. See prior log entries.");
                    return;
                }

                // Content is the fetched business object, which becomes the upload target.
                UploadDocumentFromResult(resultArgs.Value.Content);
            }
        };

        fetchBO.execute();
    }

    private void LogAndProvideFeedbackForFailedOfflineRecordRetrieval() {
        String feedback = "Could not attach to Offline Record. See log for details.";
        _feedback.InformUser(feedback);
        _logging.Log("Recent Records",
                "Document Upload",
                "Attach to Offline Record",
                "Unable to fetch business object. This record is not offline. Try uploading again while online, or ask your admin to update your Offline Cache to upload this record in the future.");
    }

    private void RetrieveRecordFromOfflineDB(final BusinessObjectReference boReference) {
        OfflineObjectKey boKey;
        // A non-negative AutoNumber is looked up by module and AutoNumber; a negative one is
        // looked up by the reference's OfflineID.
        if (boReference.AutoNumber >= 0) {
            boKey = _offlineObjectKeyRepo.GetKeyForExisting(boReference.ModuleID, boReference.AutoNumber);
        } else {
            boKey = _offlineObjectKeyRepo.GetByPrimaryKey(boReference.OfflineID);
        }

        if(boKey == null)
        {
            LogAndProvideFeedbackForFailedOfflineRecordRetrieval();
        }
        else {
            // A key alone is not enough: it must have an offline object or have been created this
            // session.
            if(boKey.hasOfflineObject() || boKey.WasRecordCreatedThisSession) {
                UploadDocumentFromResult(boKey);
            }
            else {
                LogAndProvideFeedbackForFailedOfflineRecordRetrieval();
            }
        }
    }
}
