/*
 * Shows a dialog that lists the documents attached to one business object and lets the user add,
 * open, edit and delete them. Online it works through REST action links, and offline through a
 * local SQL repository; the constructor's offline flag picks the mode for the popup's whole life.
 * Online operations first fetch the action links for a data URL, filter them by operation and name
 * to find the URL for the real request, and run that request in a nested FetchTask whose result
 * handler updates the list, the progress indicator and the no-records labels. Camera captures
 * first create a target file and record its path in the static _pathOfMediaFile and in the
 * IHoldDocumentUri holder. They then start an activity for result, and BeginDocumentUpload, given
 * the matching request code, reads that recorded path back. Show must run before the add handlers
 * or OpenPopup, because they cancel or show the dialog it creates.
 */
package com.solrerix.tablet2.ui.modules;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.PermissionsHelper;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IAction;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.ActionLinkProvider;
import com.solrerix.rest.core.Document;
import com.solrerix.rest.core.DocumentProvider;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.SystemSettingProvider;
import com.solrerix.rest.services.AuthenticationService;
import com.solrerix.tablet2.FileProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDocument;
import com.solrerix.tablet2.services.LoggingService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The deprecation warnings come from calls such as AlertDialog.setButton and Date.setHours, both
 * used below.
 */
@SuppressWarnings({"deprecation", "UnusedDeclaration"})
public class DocumentsPopup implements ActivityCompat.OnRequestPermissionsResultCallback {
	// Inflated in the constructor with no parent. It becomes the dialog's content in Show and is
	// the anchor view for the permission Snackbars.
	private View _rootLayout;
	// Every @Inject field is null until RoboInject runs in the constructor. This one is read only
	// by the pre-KitKat branch of Upload, to resolve a content URI to a file path.
	@Inject Activity _activity;
    @Inject AuthenticationService _authenticationService;
    @Inject DataOwnerRepository _ownerRepo;
    @Inject ActionLinkProvider _actionLinkProvider;
    @Inject DocumentProvider _documentProvider;
    @Inject LoggingService _logging;
    @Inject FeedbackService _feedback;
    @Inject SessionVariablesProvider _sessionVars;
    @Inject SystemSettingProvider _systemSettingsProvider;
    @Inject DocumentUploader _docUploader;
	// The POST "Upload Document" link found by BindDataOnline. It stays null until that fetch
	// succeeds, and while online the picture, video and web add handlers, as well as Upload
	// itself, refuse to proceed without it.
	ActionLink _uploadLink;
    // The POST "Add Document" link found by BindDataOnline. BeginUploadForWebAddressOnline posts
    // new web page documents to its Url.
    ActionLink _webUploadLink;
    // The action-link fetch started by OpenDocumentOnline. It is kept in a field so the Close
    // button, the back key and the long-click menu can cancel it while it runs.
    FetchTask<RESTCallResult<ArrayList<ActionLink>>> _linkTask;
    // The download task started once a "Download Document" link is found. It is cancelled from the
    // same places as _linkTask.
    FetchTask<Uri> _openTask;
	// Cast to ModuleBusinessObject when online and to OfflineObjectController when offline. The
	// object passed to the constructor must match the offline flag, or those casts throw
	// ClassCastException.
	Object _businessObject;
	// Fixed at construction. It chooses between the online and offline branches of binding,
	// uploading, opening, editing and deleting.
	boolean _isOffline;
    // The data life and the offline object key repositories, together with _ownerRepo, supply the
    // IDs stamped onto offline document rows.
    @Inject DataLifeRepository _lifeRepo;
    @Inject OfflineDocumentsSQLRepository _offlineDocumentSQLRepository;
    @Inject OfflineObjectKeyRepository _offlineObjectKeyRepo;
	// Created only in Show. OpenPopup and all four add paths call show or cancel on it, so calling
	// them before Show throws NullPointerException.
	AlertDialog _alertDialog;
    // API 19 and later use file-provider content URIs and separate path handling; older devices
    // use plain file URIs and getRealPathFromURIBeforeAPI19.
    final boolean _isKitKatOrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	ListView _documentList;
    // Run after an online file upload succeeds and after an offline file document is stored. Web
    // address adds never run it.
    private IAction _documentUploadCallback = null;
	// Set to true by Show and OpenPopup, and back to false by the Close button and back-key
	// handlers. Other ways the dialog gets dismissed leave it unchanged.
	public boolean IsDocumentsOpen = false;
	// Media type codes for the output-file helpers. Any other value makes them log "Unexpected
	// media type." and return null.
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	// Request codes passed to startActivityForResult. Upload and BeginDocumentUpload compare
	// against them to decide whether the file comes from _pathOfMediaFile (camera) or from the
	// returned URI (existing item).
	public static final int DOCUMENT_ADDPICTURE = 1000;
	public static final int DOCUMENT_ADDVIDEO = 2000;
	public static final int DOCUMENT_ADDEXISTING = 3000;
	// Used as the permission request code when OpenDocumentOnline checks write-storage permission
	// before downloading.
	public static final int DOCUMENT_CREATE_TEMP_FILE = 4000;
    private static final int PERMISSION_REQUEST_CAMERA = 1;
    // The only request code onRequestPermissionsResult reacts to. Both the add-existing button and
    // the camera paths pass it to the read-storage check.
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 0;
    // Static, so every instance shares it. getOutputMediaFile sets it to the file it has just
    // created, and the camera upload paths read it later. It must still hold that capture's path
    // when the activity result comes back. Both file helpers set it.
    private static String _pathOfMediaFile;
	// Shown whenever a bind or fetch leaves nothing to list. Offline mode also changes its text
	// and size in the constructor.
	TextView _no_records;
	// Extra empty-state detail, only made visible in offline mode.
	final TextView _norecordsdetails;
	LoadingIndicator _progress;
    // Holds the add buttons. GetMaxFileSize hides it when the server's upload limit is empty or
    // not a number.
    private LinearLayout _btn_panel;
    private ImageView _btn_addpicture;
    private ImageView _btn_addvideo;
    private ImageView _btn_addexisting;
    private ImageView _btn_addweb;
	// Must be an Activity, since the add and camera paths cast it to Activity to call
	// startActivityForResult and the edit dialogs cast it to get the inflater.
	Context _context;
	// Backs the online list adapter, newest first. DeleteDocument and EditDocument index it by the
	// position captured at long-click, so it must stay in the same order as the adapter.
	ArrayList<Document> _documentArray = new ArrayList<>();
    // Receives the camera output location before capture: a file path on API 19 and later, a file
    // URI string before that.
    private IHoldDocumentUri _documentUri;
    // Zero means not yet known. Offline it is read from the session variables; online
    // GetMaxFileSize fills it asynchronously, and Upload passes whatever value it holds at that
    // moment to UploadDocumentSync.
    private int _maxFileSizeForUpload = 0;
	// Offline captures are always allowed; online they need _uploadLink, so a tap before
	// BindDataOnline has found that link only shows the permission message.
	android.view.View.OnClickListener AddPicture_Click = new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    if (_sessionVars.getIsWorkingOffline() || _uploadLink != null)
                        AddPictureFromCamera();
                    else
                        _feedback.InformUser("Unable to upload document. Ensure " + _sessionVars.getCurrentUser() + " has permission to add documents for this module.");
				}
			};
	android.view.View.OnClickListener AddVideo_Click = new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    if (_sessionVars.getIsWorkingOffline() || _uploadLink != null)
                        AddVideoFromCamera();
                    else
                        _feedback.InformUser("Unable to upload document. Ensure " + _sessionVars.getCurrentUser() + " has permission to add documents for this module.");
				}
			};
	android.view.View.OnClickListener AddExisting_Click = new android.view.View.OnClickListener() {
                @TargetApi(19)
                @Override
				public void onClick(View v) {
                    // Continues only when the helper reports read-storage permission; otherwise
                    // nothing is launched and the popup stays open.
                    if (PermissionsHelper.CheckReadExternalStoragePermissions(_context, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE, "Documents")) {
                        // Asks for existing content starting from the internal media store images
                        // URI. The type string names both image and video MIME patterns.
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                        intent.setType("image/* video/*");

                        // EXTRA_LOCAL_ONLY asks pickers to offer only items already stored on the
                        // device, since the chosen item is later resolved to a local file path.
                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        ((Activity) _context).startActivityForResult(Intent.createChooser(intent, "Choose an image"), DOCUMENT_ADDEXISTING);

                        // Closes the popup so the chooser is in front.
                        _alertDialog.cancel();
                    }
				}
			};
	android.view.View.OnClickListener AddWeb_Click = new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // Same gate as the camera buttons; the description and URL prompt starts with
                    // both fields empty.
                    if (_sessionVars.getIsWorkingOffline() || _uploadLink != null)
                        PromptForDescriptionAndUrl("", "");
                    else
                        _feedback.InformUser("Unable to upload document. Ensure " + _sessionVars.getCurrentUser() + " has permission to add documents for this module.");
				}
			};

	// The four listener fields above are initialised before this body runs, so the
	// setOnClickListener calls below attach non-null listeners.
	public DocumentsPopup(Context context, Object bizObj, boolean offline, IHoldDocumentUri documentUri) {
		_context = context;
		_businessObject = bizObj;
		_isOffline = offline;
        _documentUri = documentUri;

        // Must come before any injected field is read, such as _sessionVars in the offline branch
        // or the providers in BindDataOnline and BindDataOffline.
        AndroidHelperMethods.RoboInject(context, this);

		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent; AlertDialog.Builder.setView in Show attaches it to the
		// dialog.
		_rootLayout = inflater.inflate(R.layout.documents_popup, null);

        _btn_panel = (LinearLayout) _rootLayout.findViewById(R.id.btn_panel);
        _btn_addpicture = (ImageView) _rootLayout.findViewById(R.id.btn_addpicture);
        _btn_addpicture.setOnClickListener(AddPicture_Click);
        _btn_addvideo = (ImageView) _rootLayout.findViewById(R.id.btn_addvideo);
        _btn_addvideo.setOnClickListener(AddVideo_Click);
        _btn_addexisting = (ImageView) _rootLayout.findViewById(R.id.btn_addexisting);
        _btn_addexisting.setOnClickListener(AddExisting_Click);
        _btn_addweb = (ImageView) _rootLayout.findViewById(R.id.btn_addweb);
        _btn_addweb.setOnClickListener(AddWeb_Click);
		_no_records = (TextView) _rootLayout.findViewById(R.id.documents_norecords);
		_norecordsdetails = (TextView) _rootLayout.findViewById(R.id.documents_norecordsdetails);
        _progress = (LoadingIndicator) _rootLayout.findViewById(R.id.progress);
		// Visible from the start. Each binder hides it once its result, or its empty or error
		// state, is shown.
		_progress.setVisibility(LoadingIndicator.VISIBLE);
        _documentList = (ListView) _rootLayout.findViewById(R.id.documents_listview);
		// Offline binding reads SQL synchronously here. Online, the max-size fetch and the link
		// fetch are both started as tasks (one with execute, one with executeInParallel), so their
		// results can arrive in either order.
		if (offline) {
			// A font size of 28 in scaled pixels, applied only to the offline empty-state label.
			_no_records.setText("No Disconnected Documents Available");
			_no_records.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
			BindDataOffline();
            _maxFileSizeForUpload = _sessionVars.getMaxDocumentUploadSize();

		} else {
            GetMaxFileSize();
			BindDataOnline();
		}

        // The long-click menu serves both modes. The item-click listener is set by whichever
        // binder runs.
        _documentList.setOnItemLongClickListener(CreateCustomMenu);
	}

    // region Max Size for Upload
    private void GetMaxFileSize() {
        // Reads the server setting once. A numeric value is stored for uploads. An empty value
        // hides the add-buttons panel, so nothing can be added without a known limit.
        // Non-numeric content is treated the same way.
        if (_maxFileSizeForUpload == 0) {
            // Only a successful fetch with numeric content changes _maxFileSizeForUpload. On a
            // fetch error or an unsuccessful result the limit stays 0 and the button panel stays
            // visible.
            new FetchTask<RESTCallResult<String>>(_context) {
                @Override
                protected RESTCallResult<String> Get() throws Exception {
                    return _systemSettingsProvider.GetSettingByName("MaxDocSizeForUploadInternal");
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<String>> result) {
                    if (result.Error != null) {
                        // A 403 shows the server's own CustomError description instead of the
                        // generic message.
                        if (result.Value != null && result.Value.statusCode == 403) {
                            _feedback.InformUser(result.Value.CustomError.Description);
                            _logging.Log("Documents", "Get Max File Size", result.Error);
                        } else {
                            _feedback.InformUser("A problem occurred while attempting to get the max file size. See log for details.");
                            _logging.Log("Documents", "Get Max File Size", result.Error);
                        }

                        return;
                    }

                    // An unsuccessful call with a non-empty custom description shows that text;
                    // otherwise the generic max-size message is shown.
                    if (!result.Value.isSuccess()) {
                        if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
                            _feedback.InformUser(result.Value.CustomError.Description);
                        } else {
                            _feedback.InformUser("A problem occurred while attempting to get the max file size. See log for details.");
                        }

                        return;
                    }

                    if (result.Value.Content != null && !result.Value.Content.isEmpty()) {
                        try {
                            // For example, a setting of "5242880" stores 5242880. A value such as
                            // "5 MB" throws NumberFormatException and goes to the catch below.
                            _maxFileSizeForUpload = Integer.parseInt(result.Value.Content);
                        } catch (NumberFormatException e) {
                            // Hiding the panel removes all four add buttons, so nothing can be
                            // added until a new popup is built.
                            _btn_panel.setVisibility(View.GONE);
                            _feedback.InformUser("A problem occurred while attempting to get the max file size. See log for details.");
                            _logging.Log("Documents", "Get Max File Size", e);
                        }
                    } else {
                        _btn_panel.setVisibility(View.GONE);
                        _feedback.InformUser("A problem occurred while attempting to get the max file size. See log for details.");
                        _logging.Log("Documents", "Get Max File Size", result.Error);
                    }
                }
            }.execute();
        }
    }
    // endregion

    // region Media Files
	private static File getOutputMediaFileBeforeAPI19(int type, ILoggingService loggingService) {
		// To be safe, you should check that the SDCard is mounted using Environment.getExternalStorageState()
		// before doing this.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// A "SolrerixMobile" folder under the public Pictures directory, created below if
			// missing. A failed mkdirs logs and returns null.
			File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SolrerixMobile");

			// This location works best if you want the created images to be shared between applications and persist after the app is uninstalled.
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					loggingService.Log("Error", "Documents", "Media File",
                            "Unable to Create Directory: " + mediaStorageDir.getAbsolutePath());
					return null;
				}
			}

			File mediaFile;
			// The pattern gives a name such as IMG_yyyyMMdd_HHmmss.jpg, to the second. Two
			// captures in the same second get the same path, because new File only names a file
			// and does not create one.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

			if (type == MEDIA_TYPE_IMAGE) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
			}
			else if(type == MEDIA_TYPE_VIDEO) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
			} else {
                loggingService.Log("Error", "Documents", "Media File", "Unexpected media type.");
                return null;
            }

			// Only a created name reaches this assignment, so _pathOfMediaFile keeps its previous
			// value whenever this method returns null.
			_pathOfMediaFile = mediaFile.getAbsolutePath();
			return mediaFile;
		}

		loggingService.Log("Error", "Documents", "Media File", "SDCard not mounted.");

		// A null here makes getOutputMediaFileUriBeforeAPI19 return null, and the camera methods
		// then show "Unable to find storage path."
		return null;
	}

    private static File getOutputMediaFile(Context context, int type, ILoggingService loggingService) throws IOException {
        // To be safe, you should check that the SDCard is mounted using Environment.getExternalStorageState()
        // before doing this.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The app-specific external Pictures directory, which other apps cannot see by path.
            // It is reached through the content URI built in getOutputMediaFileUri.
            File mediaStorageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    loggingService.Log("Error", "Documents", "Media File",
                            "Unable to Create Directory: " + mediaStorageDir.getAbsolutePath());
                    return null;
                }
            }

            File mediaFile;
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            if (type == MEDIA_TYPE_IMAGE) {
                // createTempFile inserts a generated number between prefix and suffix and creates
                // the empty file on disk. Captures in the same second therefore still get distinct
                // files, and an IOException here reaches the caller's catch.
                mediaFile = File.createTempFile("IMG_" + timeStamp, ".jpg", mediaStorageDir);
                _pathOfMediaFile = mediaFile.getAbsolutePath();
            } else if(type == MEDIA_TYPE_VIDEO) {
                mediaFile = File.createTempFile("VID_" + timeStamp, ".mp4", mediaStorageDir);
                _pathOfMediaFile = mediaFile.getAbsolutePath();
            } else {
                loggingService.Log("Error", "Documents", "Media File", "Unexpected media type.");
                return null;
            }

            return mediaFile;
        }

        loggingService.Log("Error", "Documents", "Media File", "SDCard not mounted.");

        return null;
    }

    private static Uri getOutputMediaFileUri(Context context, int type, ILoggingService loggingService) throws IOException {
        // Turns the new file into a content URI the camera app can write through. This authority
        // is a literal, while OpenDocumentOnline and OpenDocumentOffline build theirs from the
        // package name plus ".fileprovider"; both must name the same declared provider.
        return FileProvider.getUriForFile(context, "com.solrerix.tablet2.fileprovider", getOutputMediaFile(context, type, loggingService));
    }

    // Pre-KitKat path: a plain file URI, or null when the file helper failed.
    private static Uri getOutputMediaFileUriBeforeAPI19(Context context, int type, ILoggingService loggingService) {
		File file = getOutputMediaFileBeforeAPI19(type, loggingService);

		if (file == null) {
		    return null;
        } else {
		    return Uri.fromFile(file);
        }
	}
    // endregion

    // region Alert Dialog / List View
	public void Show() {
		// Builds the dialog around the already bound root layout, so list contents loaded in the
		// constructor appear at once.
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setView(_rootLayout);
		IsDocumentsOpen = true;
		_alertDialog = builder.create();
		// The Close button cancels any in-flight open so its result cannot launch a viewer after
		// the popup is gone. It also puts back the item-click listener that OpenDocumentOnline
		// removes while fetching.
		_alertDialog.setButton("Close", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (_linkTask != null) {
					_linkTask.cancel(true);
					_linkTask = null;
				}
				if (_openTask != null) {
					_openTask.cancel(true);
					_openTask = null;
				}
                if (!_isOffline) {
                    // Without this the list would stay unclickable if Close was pressed mid-fetch,
                    // because OpenDocumentOnline sets the listener to null until its tasks finish.
                    _documentList.setOnItemClickListener(Item_Click);
                } else {
                    _documentList.setOnItemClickListener(OfflineItem_Click);
                }
				_progress.setVisibility(LoadingIndicator.GONE);
				IsDocumentsOpen = false;
			}
		});

		_alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Reacting only to ACTION_UP handles one back press once. It does the same cleanup
				// as Close, then cancels the dialog itself.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (_linkTask != null) {
						_linkTask.cancel(true);
						_linkTask = null;
					}
					if (_openTask != null) {
						_openTask.cancel(true);
						_openTask = null;
					}
					if (!_isOffline) {
						_documentList.setOnItemClickListener(Item_Click);
					} else {
						_documentList.setOnItemClickListener(OfflineItem_Click);
					}
					_progress.setVisibility(LoadingIndicator.GONE);
					IsDocumentsOpen = false;
					dialog.cancel();
				}
				// Returning false leaves the key event unconsumed, so default dialog key handling
				// still sees it.
				return false;
			}
		});

		_alertDialog.show();
	}

	// Re-shows the dialog Show built, with its current list, without rebuilding anything. It needs
	// Show to have run first.
	public void OpenPopup() {
		IsDocumentsOpen = true;
		_alertDialog.show();
	}
    // endregion

    //region Binding Data
	public void BindDataOnline() {
		// The second visibility call covers rebinding after an upload or edit, when the indicator
		// may already be hidden.
		_progress.setVisibility(LoadingIndicator.VISIBLE);

		new FetchTask<RESTCallResult<ArrayList<ActionLink>>>(_context) {

			@Override protected RESTCallResult<ArrayList<ActionLink>> Get() throws Exception {
				// First step: fetch the action links for the business object's data URL; the
				// nested task below then fetches the documents themselves.
				return _actionLinkProvider.GetFor(((ModuleBusinessObject)_businessObject).getDataURL());
			}

			@Override protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ActionLink>>> result) {
				if (result.Error != null) {
					if (result.Value != null && result.Value.statusCode == 403) {
						_feedback.InformUser(result.Value.CustomError.Description);
						_logging.Log("Documents", "Get Action Links", result.Error);
					}
					else{
						_feedback.InformUser("A problem occurred while attempting to get action links. See log for details.");
						_logging.Log("Documents", "Get Action Links", result.Error);
					}
                    _no_records.setVisibility(View.VISIBLE);
                    if(_isOffline) {
                        _norecordsdetails.setVisibility(View.VISIBLE);
                    }
                    _progress.setVisibility(LoadingIndicator.GONE);
					return;
				}

				// When the server sends a custom description, only that message is shown; the
				// empty state and progress indicator are left as they are.
				if (!result.Value.isSuccess()) {
					if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
						_feedback.InformUser(result.Value.CustomError.Description);
					else {
						_no_records.setVisibility(View.VISIBLE);
                        if(_isOffline) {
                            _norecordsdetails.setVisibility(View.VISIBLE);
                        }
                        _progress.setVisibility(LoadingIndicator.GONE);
						_feedback.InformUser("A problem occurred while attempting to get action links. See log for details.");
					}

					return;
				}

				ActionLink documentLink = null;

                // Keeps only links flagged as document links, so the loop below classifies only
                // those.
                ArrayList<ActionLink> documentLinks = Linq.Where(result.Value.Content, l -> l.Document);

				if(documentLinks.size() > 0) {
					for(ActionLink link : documentLinks) {
						if (link.Document) {

							// Any GET document link becomes the view link, with the last one
							// winning. POST links are told apart by name: "Upload Document" is for
							// files and "Add Document" is for web pages. Other document links are
							// ignored.
							if (link.Operation.equals("GET")) {
								documentLink = link;
							} else if (link.Operation.equals("POST") && link.Name.equals("Upload Document")) {
								_uploadLink = link;
							} else if (link.Operation.equals("POST") && link.Name.equals("Add Document")) {
                                _webUploadLink = link;
							}
						}
					}
					// get all the documents
					if(documentLink != null && !documentLink.Url.isEmpty()) {
                        // The anonymous task can only capture a final variable, so the loop
                        // variable is copied here.
                        final ActionLink viewLink = documentLink;
						new FetchTask<RESTCallResult<ArrayList<Document>>>(_context) {

							@Override protected RESTCallResult<ArrayList<Document>> Get() throws Exception {
								return _documentProvider.GetFor(viewLink.Url);
							}

							@Override protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<Document>>> result) {
								if (result.Error != null) {
									if (result.Value != null && result.Value.statusCode == 403) {
										_feedback.InformUser(result.Value.CustomError.Description);
										_logging.Log("Documents", "Get Documents", result.Error);
									}
									else{
										_feedback.InformUser("A problem occurred while attempting to get documents. See log for details.");
										_logging.Log("Documents", "Get Documents", result.Error);
									}
                                    _no_records.setVisibility(View.VISIBLE);
                                    if(_isOffline) {
                                        _norecordsdetails.setVisibility(View.VISIBLE);
                                    }
                                    _progress.setVisibility(LoadingIndicator.GONE);
									return;
								}

								if (!result.Value.isSuccess()) {
									if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
										_feedback.InformUser(result.Value.CustomError.Description);
									else {
										_no_records.setVisibility(View.VISIBLE);
                                        if(_isOffline) {
                                            _norecordsdetails.setVisibility(View.VISIBLE);
                                        }
                                        _progress.setVisibility(LoadingIndicator.GONE);
										_feedback.InformUser("A problem occurred while attempting to get documents. See log for details.");
									}

									return;
								}

								if(result.Value.Content.size() > 0){
									_no_records.setVisibility(View.GONE);
                                    _norecordsdetails.setVisibility(View.GONE);
                                    // Replaces the backing list with the server's list; positions
                                    // used by later edits and deletes refer to this sorted order.
                                    _documentArray = result.Value.Content;
                                    // newest first, combining the modified date with the modified time
                                    Collections.sort(_documentArray, (d1, d2) -> {
                                        try {
                                            // Both fields are parsed with the same date-and-time
                                            // pattern. The day comes from LastModifiedDate, and
                                            // the hours, minutes and seconds of LastModifiedTime
                                            // overwrite its time. For example, a LastModifiedTime
                                            // ending in T14:05:09 sets 14, 5 and 9.
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                            Date d1Date = format.parse(d1.LastModifiedDate);
                                            if (d1Date == null) d1Date = new Date();
                                            Date d1Time = format.parse(d1.LastModifiedTime);
                                            if (d1Time == null) d1Time = new Date();
                                            d1Date.setHours(d1Time.getHours());
                                            d1Date.setMinutes(d1Time.getMinutes());
                                            d1Date.setSeconds(d1Time.getSeconds());

                                            Date d2Date = format.parse(d2.LastModifiedDate);
                                            if (d2Date == null) d2Date = new Date();
                                            Date d2Time = format.parse(d2.LastModifiedTime);
                                            if (d2Time == null) d2Time = new Date();
                                            d2Date.setHours(d2Time.getHours());
                                            d2Date.setMinutes(d2Time.getMinutes());
                                            d2Date.setSeconds(d2Time.getSeconds());

                                            // Comparing d2 to d1 gives descending order, so the
                                            // newest document comes first. A null or unparsable
                                            // field throws, is logged below, and makes that pair
                                            // compare as equal.
                                            return d2Date.compareTo(d1Date);
                                        } catch (Exception e) {
                                            _logging.Log("Parsing Error", "Document Date", e);
                                        }
                                        return 0;
                                    });
									ArrayAdapter<Document> adapter = new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, _documentArray);
									// The adapter is cleared first so the list fully redraws with
									// the new adapter.
									_documentList.setAdapter(null);
									_documentList.setAdapter(adapter);
									// Item clicks are set only once documents exist; an empty
									// result leaves whatever listener was there before.
									_documentList.setOnItemClickListener(Item_Click);
									_progress.setVisibility(LoadingIndicator.GONE);
								}else{
									_progress.setVisibility(LoadingIndicator.GONE);
									_no_records.setVisibility(View.VISIBLE);
                                    if(_isOffline) {
                                        _norecordsdetails.setVisibility(View.VISIBLE);
                                    }
                                }
							}
						}.executeInParallel();
					} else {
						// No GET document link means nothing can be listed, so the empty state is
						// shown.
						_progress.setVisibility(LoadingIndicator.GONE);
						_no_records.setVisibility(View.VISIBLE);
					}
				} else {
					_progress.setVisibility(LoadingIndicator.GONE);
					_no_records.setVisibility(View.VISIBLE);
				}
            }
		}.executeInParallel();
	}

	private void BindDataOffline() {
		// Synchronously selects the stored rows whose ObjectKeyID matches this object's offline
		// key.
		ArrayList<OfflineDocument> offlineDocs = _offlineDocumentSQLRepository.GetAllFor(d -> d.ObjectKeyID == ((OfflineObjectController) _businessObject).getOfflineKey().ID);
		ArrayAdapter<OfflineDocument> offlineDocsTable = new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, offlineDocs);
		_documentList.setAdapter(null);
		_documentList.setAdapter(offlineDocsTable);
		// Offline rows open through OpenDocumentOffline, which handles both local files and web
		// addresses.
		_documentList.setOnItemClickListener(OfflineItem_Click);
		if (offlineDocsTable.getCount() == 0) {
			_no_records.setVisibility(View.VISIBLE);
            if (_isOffline){
                _norecordsdetails.setVisibility(View.VISIBLE);
            }
		} else {
			_no_records.setVisibility(View.GONE);
            _norecordsdetails.setVisibility(View.GONE);
		}
        _progress.setVisibility(LoadingIndicator.GONE);
	}
	// endregion

    // region Document Upload Calls
    protected void setUploadCallback(IAction callback) { _documentUploadCallback = callback; }

	// Re-prompts for a description for the file just captured or picked. Ok sends the text back
	// through BeginDocumentUpload, which validates it again, so the prompt repeats until the
	// description is non-empty and unique.
	private void PromptForDescriptionOffline(final Uri selectedDocumentURI, final int requestCode) {
		AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(_context);
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_add_document, null);
        TextView descLabel = (TextView) dialogView.findViewById(R.id.documents_desc_label);
        descLabel.setText("Please enter a description for this document.");
		alertDialogBuilderUserInput.setView(dialogView);
		final EditText userInput = (EditText) dialogView.findViewById(R.id.txt_webdesc);
		alertDialogBuilderUserInput.setPositiveButton("Ok", (dialogBox, id) -> {
			String inputText = userInput.getText().toString();
			BeginDocumentUpload(selectedDocumentURI, inputText, requestCode);
		});

		// Cancel only hides the indicator BeginDocumentUpload showed; nothing is stored, and the
		// captured file path is not used.
		alertDialogBuilderUserInput.setNegativeButton("Cancel", (dialogBox, id) -> _progress.setVisibility(LoadingIndicator.GONE));
		AlertDialog alertDialog = alertDialogBuilderUserInput.create();
		Window window = alertDialog.getWindow();
		// The keyboard starts hidden. The focus listener switches to pan mode so the field stays
		// visible once typing begins.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		userInput.setOnFocusChangeListener((v, hasFocus) -> alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
		alertDialog.show();
	}

	// Public entry point for a picked or captured file. The requestCode tells it whether to
	// resolve the URI or use the last camera path.
	public void BeginDocumentUpload(final Uri selectedDocumentURI, final String description, final int requestCode) {
		_progress.setVisibility(LoadingIndicator.VISIBLE);
		if (_isOffline) {
			// An empty description does not store anything. The prompt opens and the progress
			// indicator stays visible until the user presses Ok or Cancel there.
			if (TextUtils.isEmpty(description)) {
				PromptForDescriptionOffline(selectedDocumentURI, requestCode);
				_feedback.InformUser("Description required.");
			}
            else {
                int objectKeyID = ((OfflineObjectController) _businessObject).getOfflineKey().ID;
					// Offline names must be unique within one object key; a duplicate reopens the
					// prompt after the message below.
					if (!_offlineDocumentSQLRepository.HasDuplicateNameWith(objectKeyID, description)) {
						OfflineDocument offlineDocument = new OfflineDocument();
                        // Picked items resolve their content URI to a path. Camera codes use
                        // _pathOfMediaFile, which only matches when no other capture has
                        // overwritten the static since this one started.
                        if (requestCode == DOCUMENT_ADDEXISTING) {
                            offlineDocument.Path = AndroidHelperMethods.getPathFromURI(_context, selectedDocumentURI);
                        } else {
                            offlineDocument.Path = _pathOfMediaFile;
                        }
						offlineDocument.ObjectKeyID = objectKeyID;
						offlineDocument.Name = description;
                        // The stored row is stamped with the current user-and-client owner and the
                        // offline session's data life, read from their repositories.
                        offlineDocument.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
                        offlineDocument.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
						_offlineDocumentSQLRepository.Add(offlineDocument);
						// Rebinding from SQL shows the new row and hides the empty state.
						BindDataOffline();

                        if (_documentUploadCallback != null) {
                            _documentUploadCallback.Do();
                        }
					} else {
						_feedback.InformUser("Document descriptions must be unique for offline records.");
						PromptForDescriptionOffline(selectedDocumentURI, requestCode);
					}
			}
		} else {
			Upload(selectedDocumentURI, description, requestCode);
		}
	}

	@TargetApi(19)
	private void Upload(final Uri selectedDocumentURI, final String inputText, final int requestCode) {
        // Repeats the permission check because the add-existing path reaches here without one.
        if (_uploadLink == null) {
            _feedback.InformUser("Unable to upload document. Ensure " + _sessionVars.getCurrentUser() + " has permission to add documents for this module.");

            return;
        }

		new FetchTask<RESTCallResult<Void>>(_context) {
			@Override protected RESTCallResult<Void> Get() throws Exception {
                if(_isKitKatOrGreater) {
                    // kitkat
                    if (requestCode != DocumentsPopup.DOCUMENT_ADDVIDEO && requestCode != DocumentsPopup.DOCUMENT_ADDPICTURE) {
                        String path = AndroidHelperMethods.getPathFromURI(_context, selectedDocumentURI);
                        // Passes the current _maxFileSizeForUpload, which is still 0 if
                        // GetMaxFileSize has not returned.
                        return _docUploader.UploadDocumentSync(path, _uploadLink.Url, inputText, _maxFileSizeForUpload);
                    } else {
                        return _docUploader.UploadDocumentSync(_pathOfMediaFile, _uploadLink.Url, inputText, _maxFileSizeForUpload);
                    }
                } else {
                    // Before API 19 every source, camera file URIs included, is resolved to a path
                    // through the activity.
                    String path = AndroidHelperMethods.getRealPathFromURIBeforeAPI19(_activity, selectedDocumentURI);
                    return _docUploader.UploadDocumentSync(path, _uploadLink.Url, inputText, _maxFileSizeForUpload);
                }
			}

			@Override protected void resultReceived(FetchTaskResult<RESTCallResult<Void>> result) {
				// The indicator is hidden first, so every outcome below leaves it off.
				_progress.setVisibility(LoadingIndicator.GONE);
				if (result.Error != null) {
					_logging.Log("Documents", "Upload", "Error during upload", result.Error);
					_feedback.InformUser("A problem occurred while attempting to upload the document. See log for details.");
				} else if (result.Value != null && !result.Value.isSuccess()) {
					if (result.Value.CustomError != null && !TextUtils.isEmpty(result.Value.CustomError.Description)) {
						_feedback.InformUser(result.Value.CustomError.Description);
					} else if (result.Value.statusCode == 1) {
						_feedback.InformUser(result.Value.reasonPhrase);
					} else {
						_feedback.InformUser("A problem occurred while attempting to upload the document. See log for details.");
					}
					// The URI's authority, path and full string are logged with the server's
					// reason phrase to show which source failed.
					String failureReason = "Reason: " + result.Value.reasonPhrase;

					failureReason += "\r\n Authority: " + selectedDocumentURI.getAuthority();
					failureReason += "\r\n Path: " + selectedDocumentURI.getPath();
					failureReason += "\r\n ToString: " + selectedDocumentURI.toString();

					_logging.Log("Upload", "Documents", "Upload Document", failureReason);
				} else {
					// Success rebinds the whole online list from the server, which also refreshes
					// the upload links.
					BindDataOnline();

                    if (_documentUploadCallback != null) {
                        _documentUploadCallback.Do();
                    }
				}
			}
		}.execute();
	}

	private void BeginUploadForWebAddressOnline(final String description, final String url) {
		_progress.setVisibility(LoadingIndicator.VISIBLE);
		// A web page document stores the address in Path and has IsWebpage set. Callers have
		// already checked that both inputs are non-empty.
		final Document document = new Document();
		document.Description = description;
		document.IsWebpage = true;
		document.Path = url;

		new FetchTask<RESTCallResult<CommandResponse>>(_context) {
			@Override protected RESTCallResult<CommandResponse> Get() throws Exception {
				return _documentProvider.AddFor(_webUploadLink.Url, document);
			}

			@Override protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result) {
                _progress.setVisibility(LoadingIndicator.GONE);
				if (result.Error != null) {
					if (result.Value != null && result.Value.statusCode == 403) {
						_feedback.InformUser(result.Value.CustomError.Description);
						_logging.Log("Documents", "Add Web Page", result.Error);
					}
					else{
						_feedback.InformUser("A problem occurred while attempting to add the web page. See log for details.");
						_logging.Log("Documents", "Add Web Page", result.Error);
					}
					return;
				}
				if (!result.Value.isSuccess()) {
					if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
						_feedback.InformUser(result.Value.CustomError.Description);
					else
						_feedback.InformUser("A problem occurred while attempting to add the web page. See log for details.");
					return;
				}
				// Rebinding from the server shows the new entry; the upload callback is not run
				// for web pages.
				BindDataOnline();
			}
		}.execute();
	}

	private void BeginUploadForWebAddressOffline(final String description, final String url) {
		_progress.setVisibility(LoadingIndicator.VISIBLE);
		// The row is filled before the check below but only stored when both the URL and the
		// description are non-empty.
		OfflineDocument offlineDocument = new OfflineDocument();
		offlineDocument.ObjectKeyID = ((OfflineObjectController) _businessObject).getOfflineKey().ID;
		offlineDocument.URL = url;
		offlineDocument.Name = description;
        offlineDocument.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
        offlineDocument.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;

		if ((url.isEmpty() || description.isEmpty())) {
			_feedback.InformUser("A web address and description is required. Please enter a valid web address and description.");
			_progress.setVisibility(LoadingIndicator.GONE);
			PromptForDescriptionAndUrl(description, url);
		} else {
			// Unlike file documents, a web address row leaves Path unset and fills URL.
			// OpenDocumentOffline and the long-click menu rely on that to tell the two kinds
			// apart.
			_offlineDocumentSQLRepository.Add(offlineDocument);
			BindDataOffline();
			_progress.setVisibility(LoadingIndicator.GONE);
		}
	}

	// The two arguments prefill the fields, so each re-prompt after a failed check keeps what the
	// user typed.
	private void PromptForDescriptionAndUrl(final String description, final String url) {
		AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(_context);
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_add_documentweb, null);
		alertDialogBuilderUserInput.setView(dialogView);
		final EditText userURL = (EditText) dialogView.findViewById(R.id.txt_weburl);
		final EditText userInput = (EditText) dialogView.findViewById(R.id.txt_webdesc);
		if (!description.isEmpty())
			userInput.setText(description);
		if (!url.isEmpty())
			userURL.setText(url);
		alertDialogBuilderUserInput.setPositiveButton("Ok", (dialogBox, id) -> {
			_progress.setVisibility(LoadingIndicator.VISIBLE);
			// Either field empty reopens the dialog with the current text rather than sending
			// anything.
			if ((userURL.getText().toString().isEmpty() || userInput.getText().toString().isEmpty())) {
				_feedback.InformUser("A web address and description is required. Please enter a valid web address and description.");
				_progress.setVisibility(LoadingIndicator.GONE);
				PromptForDescriptionAndUrl(userInput.getText().toString(), userURL.getText().toString());
			} else {
				if (_isOffline) {
					int objectKeyID = ((OfflineObjectController) _businessObject).getOfflineKey().ID;
						// The offline duplicate check happens here, before
						// BeginUploadForWebAddressOffline, which does not check names itself.
						if (!_offlineDocumentSQLRepository.HasDuplicateNameWith(objectKeyID, userInput.getText().toString())) {
							BeginUploadForWebAddressOffline(userInput.getText().toString(), userURL.getText().toString());
						} else {
							_feedback.InformUser("Document descriptions must be unique for offline records.");
							PromptForDescriptionAndUrl(userInput.getText().toString(), userURL.getText().toString());
						}
				} else {
					// Online, names are not checked on the device; the server's answer decides.
					BeginUploadForWebAddressOnline(userInput.getText().toString(), userURL.getText().toString());
				}
			}
		});

		alertDialogBuilderUserInput.setNegativeButton("Cancel", (dialogBox, id) -> _progress.setVisibility(LoadingIndicator.GONE));
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilderUserInput.create();
		Window window = alertDialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		userInput.setOnFocusChangeListener((v, hasFocus) -> alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
		userURL.setOnFocusChangeListener((v, hasFocus) -> alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
		// show it
		alertDialog.show();
	}
    // endregion

    // region Open Document Calls
	// When a list item is clicked, open the document using an intent
	android.widget.AdapterView.OnItemClickListener Item_Click = new android.widget.AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			// An ArrayAdapter reports an item's position as its id, so the id cast to int indexes
			// the adapter directly.
			OpenDocumentOnline((Document)_documentList.getAdapter().getItem((int) id));
		}
	};

	android.widget.AdapterView.OnItemClickListener OfflineItem_Click = new android.widget.AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			// Rows are OfflineDocument objects because BindDataOffline built this adapter from
			// them.
			OpenDocumentOffline((OfflineDocument)_documentList.getAdapter().getItem((int) id));
		}
	};

	private void OpenDocumentOnline(Document document) {
		// Web pages open straight in the browser. Files take two fetches, links then download,
		// before a viewer opens.
		if (document.IsWebpage) {
			OpenWebPage(document.Path);
		} else {
			final Document selectedItem = document;
			// Removing the listener blocks a second open while this one is in flight. Every exit
			// path of both tasks puts Item_Click back.
			_documentList.setOnItemClickListener(null);
			_progress.setVisibility(LoadingIndicator.VISIBLE);

			_linkTask = new FetchTask<RESTCallResult<ArrayList<ActionLink>>>(_context) {
				@Override protected RESTCallResult<ArrayList<ActionLink>> Get() throws Exception {
					return _actionLinkProvider.GetFor(selectedItem.DataUrl);
				}

				@Override protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ActionLink>>> result) {
					if (result.Error != null) {
                        _documentList.setOnItemClickListener(Item_Click);
						if (result.Value != null && result.Value.statusCode == 403) {
							_feedback.InformUser(result.Value.CustomError.Description);
							_logging.Log("Documents", "Get Action Links", result.Error);
						}
						else{
							_feedback.InformUser("A problem occurred while attempting to get action links. See log for details.");
							_logging.Log("Documents", "Get Action Links", result.Error);
						}

						return;
					}
					if (!result.Value.isSuccess()) {
                        _documentList.setOnItemClickListener(Item_Click);
						if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
							_feedback.InformUser(result.Value.CustomError.Description);
						else
							_feedback.InformUser("A problem occurred while attempting to get action links. See log for details.");
						return;
					}
					if(result.Value.Content.size() > 0){
                        // Only a GET link named "Download Document" is used; with none, the list
                        // is re-enabled and nothing opens.
                        ArrayList<ActionLink> urlArray = Linq.Where(result.Value.Content, l -> l.Operation.equals("GET") && l.Name.equals("Download Document"));

						if(urlArray.size() > 0){
							_openTask = new FetchTask<Uri>(_context) {

								@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
								@Override protected Uri Get() throws Exception {
                                    if (_isKitKatOrGreater) {
                                        // Without write-storage permission Get returns null. The
                                        // result handler then sees a null Value and no Error, so
                                        // no viewer opens and no message is shown here.
                                        if (!PermissionsHelper.CheckWriteExternalStoragePermissions(_context, DOCUMENT_CREATE_TEMP_FILE, "Documents"))
                                            return null;
                                    }
									// The downloaded file becomes a file URI string, parsed back
									// into a Uri for the result handler.
									return Uri.parse(CreateTemporaryDirectoryToWriteDownloadedFileTo(urlArray).toURI().toString());
								}

								@Override protected void resultReceived(FetchTaskResult<Uri> result){
                                    _documentList.setOnItemClickListener(Item_Click);
									_progress.setVisibility(LoadingIndicator.GONE);

                                    if (result.Error != null) {
                                        _feedback.InformUser("A problem occurred while attempting to get the document. See log for details.");
                                        _logging.Log("Documents", "Get Document", "Error while getting document.", result.Error);
                                        return;
                                    }

									try {
                                        if (result.Value != null) {
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);

                                            String mimeType = GetMimeType(result.Value);

                                            if (_isKitKatOrGreater) {
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                if(mimeType == null) {
                                                    _feedback.InformUser("The file type could not be determined. Cannot open document.");
                                                } else {
                                                    // The file URI is turned back into a File and
                                                    // wrapped as a content URI. The read grant added
                                                    // above lets the viewing app open it.
                                                    File file = new File(result.Value.getPath());
                                                    Uri contentUri = FileProvider.getUriForFile(_context, _context.getApplicationContext().getPackageName() + ".fileprovider", file);
                                                    intent.setDataAndType(contentUri, mimeType);
                                                    _context.startActivity(intent);
                                                }
                                            } else {
                                                if (mimeType == null) {
                                                    _feedback.InformUser("The file type could not be determined. Cannot open document.");
                                                } else {
                                                    // Before API 19 the file URI goes to the viewer
                                                    // unchanged.
                                                    intent.setDataAndType(result.Value, mimeType);
                                                    _context.startActivity(intent);
                                                }
                                            }
                                        }
									}catch(ActivityNotFoundException e) {
										_feedback.InformUser("No application could be found to open this file.");
                                    }
								}
							};
                            _openTask.executeInParallel();
						}
						else{
                            _documentList.setOnItemClickListener(Item_Click);
                            _progress.setVisibility(LoadingIndicator.GONE);
						}
					} else {
                        _documentList.setOnItemClickListener(Item_Click);
                        _progress.setVisibility(LoadingIndicator.GONE);
                    }
				}
			};
            // The link fetch uses execute while the download uses executeInParallel; FetchTask
            // decides what each means.
            _linkTask.execute();
		}
	}

    //Delete the preview dir and its contents, then create it again
    private File CreateTemporaryDirectoryToWriteDownloadedFileTo(ArrayList<ActionLink> urlArray) throws MalformedURLException {
        // Only the first matching download link is used.
        URL url = new URL(urlArray.get(0).Url);

        File directory = new File(_context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Preview");
        // Deleting the whole Preview folder first means only the latest opened document is kept.
        // Opening another document removes the file of the previous one.
        HelperMethods.deleteDirectoryOrFile(directory);
        if(!directory.exists()){
            directory.mkdirs();
        }

        // The name is the current time in milliseconds plus the URL's extension, for example the
        // digits followed by ".pdf". With no extension it ends in a bare dot.
        File temporaryFile = new File(directory, String.valueOf(System.currentTimeMillis()) + "." + GetFileExtension(url.toString()));

        try {
            WriteFileToTemporaryDirectory(temporaryFile, url);
        } catch (IOException e) {
            _logging.Log("Documents", "Write File to Device", e);
            // The IOException is wrapped so the task's Get can throw it without changing its
            // signature.
            throw new RuntimeException(e);
        }

        // A failed write is logged here and rethrown, so the caller's error handling reports it
        // instead of receiving a missing or partial file.
        return temporaryFile;
    }

    private void WriteFileToTemporaryDirectory(File temporaryFile, URL url) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

        // Authentication is added before getInputStream, because that call sends the request.
        _authenticationService.EnsureRequestAuthenticated(httpURLConnection);

        // For an HTTP error status, HttpURLConnection.getInputStream throws IOException, which
        // becomes the RuntimeException thrown above.
        InputStream inputStream = httpURLConnection.getInputStream();

        //Write stream to file
        HelperMethods.WriteStreamToFile(inputStream, temporaryFile);
    }

	private void OpenDocumentOffline(OfflineDocument document) {
		// Path is checked before URL, so a row with both opens the local file. A row with neither
		// does nothing.
		if (document.Path != null) {
			try {
				// we have a local path, try and open what's there, through a content URI as for
				// downloaded files
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
                // The stored path is exposed through the package-name file provider, the same way
                // downloaded files are.
                Uri uri = FileProvider.getUriForFile(_context, _context.getApplicationContext().getPackageName() + ".fileprovider", new File(document.Path));
                String mimeType = GetMimeType(uri);
                if(mimeType == null) {
                    _feedback.InformUser("The file type could not be determined. Cannot open document.");
                } else {
                    intent.setDataAndType(uri, mimeType);
                    // setFlags replaces all flags. NEW_TASK is included alongside the read grant.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    _context.startActivity(intent);
                }
			} catch (ActivityNotFoundException e) {
				_feedback.InformUser("No application could be found to open this file.");
			}
		} else if (document.URL != null) {
			OpenWebPage(document.URL);
		}
	}

	private void OpenWebPage(String url) {
		boolean isValid = URLUtil.isValidUrl(url);
		if (!isValid) {
			url = "http://" + url;
			isValid = URLUtil.isValidUrl(url);
		}
		if (isValid) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			_context.startActivity(browserIntent);
		} else
			_feedback.InformUser("This url is not valid and could not be opened.");
	}

    private String GetMimeType(Uri uri) {
        // Derived from the URI string alone; null means unknown, and callers then refuse to open
        // the file.
        String mimeType = HelperMethods.GetMimeTypeFromString(uri.toString());
        return mimeType;
    }

    private String GetFileExtension(String urlPath) {
        // Starts from the URL after RemoveJsonFormatParam has processed it, and removes a trailing
        // encoded question mark before the extension lookup.
        String fileExtension = HelperMethods.RemoveJsonFormatParam(urlPath);
        // Drops a trailing encoded '?' (%3F), e.g. ".../report.pdf%3F" becomes ".../report.pdf",
        // which then yields "pdf".
        if(fileExtension.endsWith("%3F")){
            fileExtension = fileExtension.substring(0,fileExtension.length() - 3);
        }
        MimeTypeMap map = MimeTypeMap.getSingleton();
        // getFileExtensionFromUrl returns an empty string when it finds no extension.
        fileExtension = map.getFileExtensionFromUrl(fileExtension);

        return fileExtension;
    }
    // endregion

    // region Context Menu (Edit/ Delete)
	android.widget.AdapterView.OnItemLongClickListener CreateCustomMenu = new android.widget.AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
            // The parent is kept in a final variable so the button lambdas can read its adapter.
            final AdapterView<?> view = parent;
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			builder.setTitle("Documents");
			final String description = "What would you like to do with this document?";
			builder.setMessage(description);

			// Each button first cancels any in-flight open and hides the indicator, so a pending
			// viewer launch cannot follow an edit or delete.
			builder.setPositiveButton("Edit", (dialog, whichButton) -> {
				if (_linkTask != null)
					_linkTask.cancel(true);
				if (_openTask != null)
					_openTask.cancel(true);
				_progress.setVisibility(LoadingIndicator.GONE);

				if(_isOffline) {
					// As in the item-click handlers, the id is the adapter position. Offline rows
					// with a null URL are files and get the description-only dialog.
					OfflineDocument document = (OfflineDocument) view.getAdapter().getItem((int) id);
					if (document.URL == null) {
						ShowEditDialogOffline(document);
					} else {
						ShowEditDialogWebOffline(document);
					}
				}
				else{
					Document document = (Document)view.getAdapter().getItem((int) id);
					// Web pages get the dialog with both a description and a URL; other documents
					// edit only the description.
					if (document.IsWebpage) {
						ShowEditDialogWeb(document, (int) id);
					} else {
						ShowEditDialog(document, (int) id);
					}
				}
			});
            builder.setNeutralButton("Delete", (dialog, whichButton) -> {
                if (_linkTask != null)
                    _linkTask.cancel(true);
                if (_openTask != null)
                    _openTask.cancel(true);
                _progress.setVisibility(LoadingIndicator.GONE);
                if(_isOffline) {
                    OfflineDocument document = (OfflineDocument) view.getAdapter().getItem((int) id);
                    DeleteDocumentOffline(document);
                }
                else{
                    Document document = (Document)view.getAdapter().getItem((int) id);
                    DeleteDocument(document, (int) id);
                }

            });

			builder.setNegativeButton("Cancel", (dialog, whichButton) -> {
				if (_linkTask != null)
					_linkTask.cancel(true);
				if (_openTask != null)
					_openTask.cancel(true);
				_progress.setVisibility(LoadingIndicator.GONE);
			});

            AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            dialog.show();

            // Returning true consumes the long press, so the item-click listener does not fire as
            // well.
            return true;
		}
	};
	// endregion

    // region Delete / Edit
	final void DeleteDocument(Document document, int position) {
			// Deleting takes two fetches: the document's own action links, then a delete on its
			// first DELETE link.
			_progress.setVisibility(LoadingIndicator.VISIBLE);
			final Document selectedItem = document;
			final int itemPosition = position;

			new FetchTask<RESTCallResult<ArrayList<ActionLink>>>(_context) {
				@Override protected RESTCallResult<ArrayList<ActionLink>> Get() throws Exception {
					return _actionLinkProvider.GetFor(selectedItem.DataUrl);
				}

				@Override protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ActionLink>>> result) {
					if (result.Error != null) {
						_progress.setVisibility(LoadingIndicator.GONE);
						if (result.Value != null && result.Value.statusCode == 403){
							_feedback.InformUser(result.Value.CustomError.Description);
							_logging.Log("Documents", "Get Action Links", result.Error);
						}
						else{
							_feedback.InformUser("A problem occurred while attempting to get action links. See log for details.");
							_logging.Log("Documents", "Get Action Links", result.Error);
						}

						return;
					}
					if (!result.Value.isSuccess()) {
						if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
							_feedback.InformUser(result.Value.CustomError.Description);
						else
							_feedback.InformUser("A problem occurred while attempting to get action links. See log for details.");
						_progress.setVisibility(LoadingIndicator.GONE);
						return;
					}
					if(result.Value.Content.size() > 0) {

                        // Any DELETE link qualifies, whatever its name; the first one is used.
                        ArrayList<ActionLink> urlArray = Linq.Where(result.Value.Content, l -> l.Operation.equals("DELETE"));

						if(urlArray.size() > 0) {
							new FetchTask<RESTCallResult<CommandResponse>>(_context) {
								@Override protected RESTCallResult<CommandResponse> Get() throws Exception {
									return _documentProvider.DeleteFor(urlArray.get(0).Url);
								}

								@Override protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result) {
									_progress.setVisibility(LoadingIndicator.GONE);
									if (result.Error != null) {
										if (result.Value != null && result.Value.statusCode == 403) {
											_feedback.InformUser(result.Value.CustomError.Description);
											_logging.Log("Documents", "Delete", result.Error);
										} else {
											_feedback.InformUser("A problem occurred while attempting to delete the document. See log for details.");
											_logging.Log("Documents", "Delete", result.Error);
										}

										return;
									}
									if (!result.Value.isSuccess()) {
										if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
											_feedback.InformUser(result.Value.CustomError.Description);
										else
											_feedback.InformUser("A problem occurred while attempting to delete the document. See log for details.");
										return;
									}
									// Removes by the position captured at long-click, then
									// rebuilds the adapter. A rebind that reorders _documentArray
									// in between would shift that position.
									_documentArray.remove(itemPosition);
									ArrayAdapter<Document> adapter = new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, _documentArray);
									_documentList.setAdapter(null);
									_documentList.setAdapter(adapter);
									if (_documentArray.size() == 0) {
										_no_records.setVisibility(View.VISIBLE);
                                        if(_isOffline) {
                                            _norecordsdetails.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
							}.execute();
						}
						else{
                            _progress.setVisibility(LoadingIndicator.GONE);
                            // A document whose links include no DELETE is reported as a
                            // permissions problem.
                            _feedback.InformUser("Unable to delete document, maybe due to permissions");
                        }
					}
				}
			}.execute();
	}

    final void DeleteDocumentOffline(OfflineDocument document) {
        // Rows already sent to the server can only be deleted online. Others are removed from SQL,
        // and the list is rebound.
        if (document.HasBeenUploaded) {
            _feedback.InformUser("This document has already been uploaded; you'll need to go online to delete this document.");
        } else {
            _offlineDocumentSQLRepository.Delete(document);
            BindDataOffline();
        }
    }

	private void EditDocument(final Document document, final int itemPosition, final String inputDescText, final String inputUrlText){
		// The new values go on the document before the request so EditFor sends them. The
		// originals are restored only in the two branches that find no PUT link.
		final String originalDescription = document.Description;
		final String originalPath = document.Path;
		document.Description = inputDescText;
		if(document.IsWebpage)
			document.Path = inputUrlText;
		_progress.setVisibility(LoadingIndicator.VISIBLE);
        final Document selectedItem = document;
		new FetchTask<RESTCallResult<ArrayList<ActionLink>>>(_context) {
			@Override protected RESTCallResult<ArrayList<ActionLink>> Get() throws Exception {
				return _actionLinkProvider.GetFor(selectedItem.DataUrl);
			}

			@Override protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ActionLink>>> result) {
				if (result.Error != null) {
					if (result.Value != null && result.Value.statusCode == 403) {
						_feedback.InformUser(result.Value.CustomError.Description);
						_logging.Log("Documents", "Get Action Links", result.Error);
					}
					else{
						_feedback.InformUser("A problem occurred while attempting to get action links. See log for details.");
						_logging.Log("Documents", "Get Action Links", result.Error);
					}

					return;
				}
				if (!result.Value.isSuccess()) {
					if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
						_feedback.InformUser(result.Value.CustomError.Description);
					else
						_feedback.InformUser("A problem occurred while attempting to get action links. See log for details.");
					return;
				}
				if(result.Value.Content.size() > 0) {

                    // Any PUT link is used for the edit, the first one found.
                    ArrayList<ActionLink> urlArray = Linq.Where(result.Value.Content, l -> l.Operation.equals("PUT"));

					if(urlArray.size() > 0) {
						new FetchTask<RESTCallResult<CommandResponse>>(_context) {
							@Override protected RESTCallResult<CommandResponse> Get() throws Exception {
								// The whole document, already holding the new description and
								// path, is sent to the PUT link.
								return _documentProvider.EditFor(urlArray.get(0).Url, selectedItem);
							}

							@Override protected void resultReceived(FetchTaskResult<RESTCallResult<CommandResponse>> result) {
								_progress.setVisibility(LoadingIndicator.GONE);
								if (result.Error != null) {
									if (result.Value != null && result.Value.statusCode == 403) {
										_feedback.InformUser(result.Value.CustomError.Description);
										_logging.Log("Documents", "Edit", result.Error);
									}
									else{
										_feedback.InformUser("A problem occurred while attempting to edit the document description. See log for details.");
										_logging.Log("Documents", "Edit", result.Error);
									}

									return;
								}

								if (!result.Value.isSuccess()) {
									if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
										_feedback.InformUser(result.Value.CustomError.Description);
									else
										_feedback.InformUser("A problem occurred while attempting to edit the document description. See log for details.");
									return;
								}
								// An empty description reloads the list from the server instead of
								// patching the local copy.
								if (inputDescText.isEmpty()) {
									BindDataOnline();
								} else {
									// Patches the item at the long-clicked position and rebuilds
									// the adapter so the row shows the new text.
									Document doc = _documentArray.get(itemPosition);
									doc.Description = inputDescText;
									if(doc.IsWebpage){
										doc.Path = inputUrlText;
									}
									ArrayAdapter<Document> adapter = new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, _documentArray);
									_documentList.setAdapter(null);
									_documentList.setAdapter(adapter);

								}
							}
						}.execute();
					} else {
						document.Description = originalDescription;
						document.Path = originalPath;
						_progress.setVisibility(LoadingIndicator.GONE);
						_feedback.InformUser("Unable to edit document, maybe due to permissions");
					}
				} else {
					document.Description = originalDescription;
					document.Path = originalPath;
					_progress.setVisibility(LoadingIndicator.GONE);
					_feedback.InformUser("Unable to edit document, maybe due to permissions");
				}
			}
		}.execute();
	}

    private void EditDocumentOffline(OfflineDocument document, String description, String url) {
        // File documents pass a null url, so their URL stays null and the long-click menu keeps
        // treating them as files.
        document.Name = description;
        document.URL = url;
        _offlineDocumentSQLRepository.Update(document);
        BindDataOffline();
    }
    // endregion

    // region Edit Dialog(s)
	final void ShowEditDialog(final Document document, final int itemPosition) {
		// Cancel does nothing and the document is left unchanged; Ok sends a null URL because file
		// documents have no address to edit.
		final Document doc = document;
		AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(_context);
		LayoutInflater inflater = (LayoutInflater) ((Activity) _context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_add_document, null);
		alertDialogBuilderUserInput.setView(dialogView);
		final EditText userInput = (EditText) dialogView
				.findViewById(R.id.txt_webdesc);
		userInput.setText(doc.Description);
		alertDialogBuilderUserInput.setPositiveButton("Ok", (dialogBox, id) -> {
            String inputText = userInput.getText().toString();
            EditDocument(doc, itemPosition, inputText, null);
        });

		alertDialogBuilderUserInput.setNegativeButton("Cancel", (dialogBox, id) -> {
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilderUserInput.create();
		Window window = alertDialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		userInput.setOnFocusChangeListener((v, hasFocus) -> alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
		// show it
		alertDialog.show();
	}

    final void ShowEditDialogOffline(final OfflineDocument document) {
        final OfflineDocument doc = document;
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(_context);
        LayoutInflater inflater = (LayoutInflater) ((Activity) _context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_add_document, null);
        alertDialogBuilderUserInput.setView(dialogView);
        TextView descLabel = (TextView) dialogView.findViewById(R.id.documents_desc_label);
        descLabel.setText("Please enter a description for this document.");
        final EditText userInput = (EditText) dialogView
                .findViewById(R.id.txt_webdesc);
        userInput.setText(doc.Name);
        alertDialogBuilderUserInput.setPositiveButton("Ok", (dialogBox, id) -> {
            String inputText = userInput.getText().toString();
            // The extra AutoNumber argument lets the document keep its own name, so only clashes
            // with other rows under the same object key count.
            if (!_offlineDocumentSQLRepository.HasDuplicateNameWith(doc.ObjectKeyID, inputText, doc.AutoNumber)) {
                EditDocumentOffline(doc, inputText, null);
            } else {
                _feedback.InformUser("Document descriptions must be unique for offline records.");
                // A clash reopens the dialog filled from doc.Name, which is still the stored name,
                // so the rejected text is not kept.
                ShowEditDialogOffline(doc);
            }
        });

        alertDialogBuilderUserInput.setNegativeButton("Cancel", (dialogBox, id) -> {
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilderUserInput.create();
        Window window = alertDialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        userInput.setOnFocusChangeListener((v, hasFocus) -> alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
        // show it
        alertDialog.show();
    }

	final void ShowEditDialogWeb(final Document document, final int itemPosition) {
		final Document doc = document;
		AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(_context);
		LayoutInflater inflater = (LayoutInflater) ((Activity) _context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_add_documentweb, null);
		alertDialogBuilderUserInput.setView(dialogView);
		final EditText userInput = (EditText) dialogView
				.findViewById(R.id.txt_webdesc);
		userInput.setText(doc.Description);
		final EditText userURL = (EditText) dialogView
				.findViewById(R.id.txt_weburl);
		// Web page documents keep their address in Path, so it prefills the URL field.
		userURL.setText(doc.Path);

		alertDialogBuilderUserInput.setPositiveButton("Ok", (dialogBox, id) -> {
            String inputText = userInput.getText().toString();
            String inputUrlText = userURL.getText().toString();
            EditDocument(doc, itemPosition, inputText, inputUrlText);
        });

		alertDialogBuilderUserInput.setNegativeButton("Cancel", (dialogBox, id) -> {
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilderUserInput.create();
		Window window = alertDialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		userInput.setOnFocusChangeListener((v, hasFocus) -> alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
		userURL.setOnFocusChangeListener((v, hasFocus) -> alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
		// show it
		alertDialog.show();
	}

	final void ShowEditDialogWebOffline(final OfflineDocument document) {
		final OfflineDocument doc = document;
		AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(_context);
		LayoutInflater inflater = (LayoutInflater) ((Activity) _context).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_add_documentweb, null);
		alertDialogBuilderUserInput.setView(dialogView);
        TextView descLabel = (TextView) dialogView.findViewById(R.id.documents_desc_label);
        descLabel.setText("Please enter a description for this document.");
		final EditText userInput = (EditText) dialogView
				.findViewById(R.id.txt_webdesc);
		userInput.setText(doc.Name);
		final EditText userURL = (EditText) dialogView
				.findViewById(R.id.txt_weburl);
		userURL.setText(doc.URL);

		alertDialogBuilderUserInput.setPositiveButton("Ok", (dialogBox, id) -> {
            String inputText = userInput.getText().toString();
            String inputUrlText = userURL.getText().toString();
            // The name check is skipped when the description is unchanged, so editing only the URL
            // never counts as a duplicate.
            if (!document.Name.equals(inputText)) {
                if (_offlineDocumentSQLRepository.HasDuplicateNameWith(document.ObjectKeyID, inputText, document.AutoNumber)) {
                    _feedback.InformUser("Document descriptions must be unique for offline records.");
                    ShowEditDialogWebOffline(document);
                    return;
                }
            }
            EditDocumentOffline(doc, inputText, inputUrlText);
        });

		alertDialogBuilderUserInput.setNegativeButton("Cancel", (dialogBox, id) -> {
		});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilderUserInput.create();
		Window window = alertDialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		userInput.setOnFocusChangeListener((v, hasFocus) -> alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
		userURL.setOnFocusChangeListener((v, hasFocus) -> alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
		// show it
		alertDialog.show();
	}
    // endregion

    // region Add Device and Camera Doc
	public void AddPictureFromCamera() {
        //Include external storage permissions for kitkat and greater
        if (_isKitKatOrGreater) {
            // If no camera activity resolves, or the permission check fails, nothing is launched,
            // but the popup is still cancelled at the end.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takePictureIntent.resolveActivity(_context.getPackageManager()) != null) {
                // Create the File where the photo should go
                if (PermissionsHelper.CheckReadExternalStoragePermissions(_context, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE, "Camera")) {
                    Uri outputFileUri;
                    try {
                        // Creates the file, sets _pathOfMediaFile and returns a content URI. On
                        // IOException the method returns before cancelling the popup.
                        outputFileUri = getOutputMediaFileUri(_context, MEDIA_TYPE_IMAGE, _logging);
                    } catch (IOException e) {
                        _feedback.InformUser("Unable to find storage path.");
                        return;
                    }
                    // The holder gets the plain path that BeginDocumentUpload and Upload later
                    // read back from _pathOfMediaFile.
                    _documentUri.setDocumentUri(_pathOfMediaFile);

                    // EXTRA_OUTPUT makes the camera write the full image to the prepared file
                    // instead of returning a thumbnail.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    ((Activity) _context).startActivityForResult(takePictureIntent, DocumentsPopup.DOCUMENT_ADDPICTURE);
                }
            }
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Before API 19 the holder gets the file URI string, not a bare path.
            Uri output = getOutputMediaFileUriBeforeAPI19(_context, MEDIA_TYPE_IMAGE, _logging);
            if (output == null) {
                _feedback.InformUser("Unable to find storage path.");
                return;
            }
            // Grants read access to the receiving camera app for the URI passed in the intent.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            _documentUri.setDocumentUri(output.toString());
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            ((Activity) _context).startActivityForResult(takePictureIntent, DOCUMENT_ADDPICTURE);
        }
        // The popup is closed so the camera is in front. A later OpenPopup can show it again.
        _alertDialog.cancel();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 0 is handled, and it shows the camera strings even when the request came from
        // the add-existing button.
        if (requestCode == PERMISSION_REQUEST_READ_EXTERNAL_STORAGE) {
            // Counts as granted only for exactly one result with PERMISSION_GRANTED; any other
            // shape shows the denied message.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(_rootLayout, R.string.camera_permission_granted, Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(_rootLayout, R.string.camera_permission_denied, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    public void AddVideoFromCamera(){
		if (_isKitKatOrGreater) {
            // Same flow as AddPictureFromCamera, with the video media type, an .mp4 file and
            // DOCUMENT_ADDVIDEO.
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (takeVideoIntent.resolveActivity(_context.getPackageManager()) != null) {
                // Create the File where the video should go
                if (PermissionsHelper.CheckReadExternalStoragePermissions(_context, PERMISSION_REQUEST_READ_EXTERNAL_STORAGE, "Camera")) {
                    Uri outputFileUri;
                    try {
                        outputFileUri = getOutputMediaFileUri(_context, MEDIA_TYPE_VIDEO, _logging);
                    } catch (IOException e) {
                        _feedback.InformUser("Unable to find storage path.");
                        return;
                    }
                    // As for pictures, the holder and _pathOfMediaFile both point at the new video
                    // file before the camera starts.
                    _documentUri.setDocumentUri(_pathOfMediaFile);

                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    ((Activity) _context).startActivityForResult(takeVideoIntent, DocumentsPopup.DOCUMENT_ADDVIDEO);
                }
            }
        } else {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            Uri output = getOutputMediaFileUriBeforeAPI19(_context, MEDIA_TYPE_VIDEO, _logging);
            if (output == null) {
                _feedback.InformUser("Unable to find storage path.");
                return;
            }
            takeVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Before API 19 the holder receives the file URI string for the video.
            _documentUri.setDocumentUri(output.toString());
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            ((Activity) _context).startActivityForResult(takeVideoIntent, DOCUMENT_ADDVIDEO);
        }
            // Reached after every branch except the early returns on storage failure, so the popup
            // closes even when no camera app resolves.
            _alertDialog.cancel();
	}
    // endregion
}
