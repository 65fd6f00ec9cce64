/*
 * Shows a dialog listing the signatures for one record and lets the user draw, confirm and save
 * each one. Online, the list comes from a background REST fetch, and an accepted drawing is
 * uploaded before the list is fetched again. Offline, the list comes from a local SQL repository,
 * which is seeded from the view's available signatures the first time. There, an accepted drawing
 * is stored as PNG bytes with its collection date and time. Both constructors inflate the layout
 * and start loading, and later steps share _alertDialog, _signaturesList and _isOffline.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.IAction;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.Signature;
import com.solrerix.rest.core.SignatureDisplay;
import com.solrerix.rest.core.SignatureProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineSignatureSQLRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;
import com.solrerix.tablet2.repositories.dataobjects.OfflineSignature;
import com.solrerix.tablet2.services.LoggingService;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class SignaturesPopup {
	
	private View _rootLayout;
	private ListView _signaturesList;
	private LoadingIndicator _progress;
	private Context _context;
	private String _signatureURL;
	private int _recordID;
	/**
	 * The list dialog, created by Show (online) or LoadSignaturesOffline (offline). FinishLoading
	 * and CloseDialog act on it, so it must exist before either runs.
	 */
	AlertDialog _alertDialog;
	/**
	 * Optional callback run by CloseDialog after the list dialog is dismissed; null means nothing
	 * extra happens.
	 */
	public IAction OnClose;
	@Inject
	SignatureProvider _signatureProvider;
	@Inject
	FeedbackService _feedback;
	@Inject
	SignatureUploader _signatureUploader;
	@Inject
	LoggingService _logging;
	public OfflineObjectController _offlineBusinessObject;
	private OfflineModuleView _offlineModuleView;
	/**
	 * Set by the constructor and read when a drawing is accepted, to choose between saving locally
	 * and uploading.
	 */
	private boolean _isOffline;
	@Inject
	OfflineSignatureSQLRepository _offlineSignatureSQLRepository;
	@Inject
	DataOwnerRepository _ownerRepo;
	@Inject
	DataLifeRepository _lifeRepo;
	
	

	/**
	 * Online mode: the record's auto number and the signature URL are kept for the fetch, and no
	 * offline fields are set.
	 */
	public SignaturesPopup(Context context, String signatureURL, ModuleBusinessObject moduleBuz) {
		_context = context;
		_isOffline=false;
		_signatureURL = signatureURL;
		_recordID = moduleBuz.getAutoNumber();
		// Injection has to happen before loading, because the fetch and its callback use the
		// injected provider, feedback and logging fields.
		AndroidHelperMethods.RoboInject(_context, this);
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    _rootLayout = inflater.inflate(R.layout.signatures_popup, null);
	    
	    //get the progress bar, set it visible, and load the signatures.
	    _signaturesList = (ListView) _rootLayout.findViewById(R.id.signatures_listview);
	    _progress = (LoadingIndicator) _rootLayout.findViewById(R.id.progress);
	    _progress.setVisibility(View.VISIBLE);
	    // The fetch starts before the dialog exists. BeginLoading then shows the dialog, whose
	    // Cancel button can stop this task while it runs.
	    FetchTask<RESTCallResult<ArrayList<Signature>>> loadingTask = LoadSignaturesOnline();
	    BeginLoading(loadingTask);
	}



	/**
	 * Offline mode: signatures are read from and saved to the local repository under the
	 * controller's offline key, with no REST calls.
	 */
	public SignaturesPopup(Context context, OfflineModuleView offlineModuleView, OfflineObjectController offlineBuz) {
		_context = context;
		_isOffline=true;
		_offlineModuleView=offlineModuleView;
		_offlineBusinessObject=offlineBuz;
		
		AndroidHelperMethods.RoboInject(_context, this);
		LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    _rootLayout = inflater.inflate(R.layout.signatures_popup, null);
	    
	    //get the progress bar, set it visible, and load the signatures.
	    _signaturesList = (ListView) _rootLayout.findViewById(R.id.signatures_listview);
	    _progress = (LoadingIndicator) _rootLayout.findViewById(R.id.progress);
	    _progress.setVisibility(View.VISIBLE);
	    // Runs on the calling thread and builds and shows the dialog itself, so no task is
	    // involved.
	    LoadSignaturesOffline();
		
	}



	public void LoadSignaturesOffline() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setView(_rootLayout);
		// The button closes the dialog only through AlertDialog's default dismissal; FinishLoading
		// relabels it Close.
		builder.setPositiveButton("Finish", (dialog, which) -> {
		});
		_alertDialog = builder.create();
		// Key 4 is the Back key, which goes through CloseDialog so OnClose runs. Returning true
		// for every key consumes all key events, Back included.
		_alertDialog.setOnKeyListener((dialog, keyCode, event) -> {
			if (keyCode == 4) {
				CloseDialog();
			}
			return true;
		});
		_alertDialog.setCanceledOnTouchOutside(false);
		_alertDialog.show();
		
		ArrayList<Signature> signatures = _offlineModuleView.getAvailableSignatures();
		
		// Rows already stored for this object take precedence, and available signatures are copied
		// only when none exist. For example, three available signatures and zero stored rows give
		// three new rows.
		ArrayList<OfflineSignature> offlinesignatures=_offlineSignatureSQLRepository.GetAllFor(_offlineBusinessObject.getOfflineKey().ID);
		if(offlinesignatures.size()==0){
			for (Signature signature : signatures) {
				OfflineSignature offlineModuleSignature = new OfflineSignature();
				offlineModuleSignature.ObjectKeyID=_offlineBusinessObject.getOfflineKey().ID;
				// Each seeded row gets the current user-and-client owner and the offline session's
				// life record.
				offlineModuleSignature.DataOwnerID=_ownerRepo.GetCurrentUserAndClientAsOwner().ID;
				offlineModuleSignature.DataLifeID=_lifeRepo.GetLifeForOfflineSession().ID;
				offlineModuleSignature.PostURL=signature.PostURL;
				offlineModuleSignature.Name=signature.Name;
				offlineModuleSignature.Label=signature.Label;
				offlinesignatures.add(offlineModuleSignature);
				// The repository's auto number is copied onto the same object that stays in the
				// list, and that object is later passed back to Update when a drawing is saved.
				Integer autonumber=_offlineSignatureSQLRepository.Add(offlineModuleSignature);
				offlineModuleSignature.AutoNumber=autonumber;
			}
		}
		FinishLoading(offlinesignatures);
		
	}



	/**
	 * Starts a background fetch of the record's signatures and returns the task so a caller can
	 * cancel it. The result callback either binds the list or reports a problem and may close the
	 * dialog.
	 */
	public FetchTask<RESTCallResult<ArrayList<Signature>>> LoadSignaturesOnline() {
		final FetchTask<RESTCallResult<ArrayList<Signature>>> fetch = new FetchTask<RESTCallResult<ArrayList<Signature>>>(_context) {
			protected RESTCallResult<ArrayList<Signature>> Get() throws Exception {
				return _signatureProvider.GetFor(_signatureURL, _recordID);
			}

			protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<Signature>>> result) {
				if (result.Error != null) {
					// A 403 shows the server's own description instead of the generic message;
					// both branches log the error.
					if ((result.Value != null) && (result.Value.statusCode == 403)) {
						_feedback.InformUser(result.Value.CustomError.Description);
						_logging.Log("Signature", "Get Signature", result.Error);
					} else {
						_feedback.InformUser("A problem occurred while attempting to get signatures. See log for details.");
						_logging.Log("Signature", "Get Signature", result.Error);
					}
					// Any exception ends the popup, which also runs OnClose.
					CloseDialog();
				} else if (!result.Value.isSuccess()) {
						// A non-success reply with a description only informs the user and leaves
						// the dialog open; with no description, the dialog is closed.
						if ((result.Value.CustomError != null) && (result.Value.CustomError.Description != null) && (!result.Value.CustomError.Description.isEmpty()))
							_feedback.InformUser(result.Value.CustomError.Description);
						else {
							_feedback.InformUser("A problem occurred while attempting to get signatures. See log for details.");
							CloseDialog();
						}
				} else {
					// Success binds the returned list and hides the progress indicator.
					FinishLoading(result.Value.Content);
				}
			}
		};
		fetch.executeInParallel();
		
		return fetch;
	}
	
	/**
	 * Tapping capture on a row opens the drawing dialog for that row's signature.
	 */
	private <T extends SignatureDisplay> void BindData(ArrayList<T> signatures) {
		SignaturePopupListAdapter<T> adapter = new SignaturePopupListAdapter<T>(_context, signatures);
		adapter.OnCaptureSignature = (sig) -> {
			ShowCanvas(sig);
		};
		_signaturesList.setAdapter(adapter);
	}

	private void BeginLoading(FetchTask<RESTCallResult<ArrayList<Signature>>> task) {
		_progress.setVisibility(View.VISIBLE);
		Show(task);
	}

	/**
	 * Relabels the positive button (-1 is BUTTON_POSITIVE) to Close; its click listener stays the
	 * one set when the dialog was built. The dialog must already be shown, since getButton returns
	 * the button only after show.
	 */
	public <T extends SignatureDisplay> void FinishLoading(ArrayList<T> signatures) {
		_alertDialog.getButton(-1).setText("Close");
        BindData(signatures);
        _progress.setVisibility(View.GONE);
    }
	
	/**
	 * Cancel stops the fetch only while it is still running. Either way the default dismissal
	 * closes the dialog, and OnClose is not run.
	 */
	private void Show(final FetchTask<RESTCallResult<ArrayList<Signature>>> task) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setView(_rootLayout);
		builder.setPositiveButton("Cancel", (dialog, which) -> {
			if ((task != null) && (task.isInProgress())) {
				task.cancel(true);
			}
		});
		_alertDialog = builder.create();
		_alertDialog.setCanceledOnTouchOutside(false);
		_alertDialog.show();
	}

	/**
	 * Dismisses the list dialog, then notifies any OnClose listener.
	 */
	public void CloseDialog() {
		_alertDialog.dismiss();
		if (OnClose != null) {
			OnClose.Do();

		}
	}

	/**
	 * Opens a full-screen dialog with the signature label, a drawing canvas and a hidden progress
	 * indicator. Accepting a drawing leads, after a confirm step, to the offline or online save
	 * for this row.
	 */
	private <T extends SignatureDisplay> void ShowCanvas(T display) {
		final TextView title = new TextView(_context);
		title.setText(display.Label);
		title.setTextSize(24);
		title.setBackgroundResource(R.color.solrerixGreen);
		title.setTypeface(title.getTypeface(), Typeface.BOLD);
		title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		title.setTextColor(Color.WHITE);
		
		final SignatureCanvas sigCanvas = new SignatureCanvas(_context, null);
		// -1 is MATCH_PARENT, and weight 1 lets the canvas take the height left between the title
		// and the progress indicator.
		LinearLayout.LayoutParams sigPhotoParams = new LinearLayout.LayoutParams(-1, -1);
		sigPhotoParams.weight = 1.0F;
		sigCanvas.setLayoutParams(sigPhotoParams);

		final LoadingIndicator progress = new LoadingIndicator(_context);
		progress.setMinimumHeight(32);
		progress.setVisibility(View.INVISIBLE);

		LinearLayout layout = new LinearLayout(_context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(title);
		layout.addView(sigCanvas);
		layout.addView(progress);

		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setView(layout);
		// These listeners mainly create the buttons: Close and Clear get their real handlers after
		// show, and Cancel just dismisses.
		builder.setPositiveButton("Close", (dialog, which) -> {
		});
		builder.setNeutralButton("Clear", (dialog, which) -> sigCanvas.ClearCanvas());
		builder.setNegativeButton("Cancel", (dialog, which) -> {
		});
		final AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		// Listeners set directly on the buttons after show replace the dialog's own, so pressing
		// Clear or Close no longer dismisses the dialog.
		Button clearBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		clearBtn.setOnClickListener((view) -> sigCanvas.ClearCanvas());
		Button acceptBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		
		acceptBtn.setOnClickListener((view) -> {
			progress.setVisibility(View.VISIBLE);
			// With a drawing, a confirm dialog appears after a 3000 ms delay. Without one, a
			// required message is shown, and the spinner is hidden when the user presses OK.
			if (sigCanvas.HasDrawn) {
				Handler handler = new Handler();
				Runnable runnable = () -> {
					progress.setVisibility(View.INVISIBLE);
					AlertDialog.Builder builder1 = new AlertDialog.Builder(_context);
					builder1.setMessage("Accept Signature");
					builder1.setPositiveButton("Accept", (dialog1, which) -> {
						if(_isOffline)
						{
							// The casts hold because offline lists are built from OfflineSignature
							// rows and online lists from the fetched Signature objects.
							SaveSignatureOffline(sigCanvas.getBitmap(),(OfflineSignature) display,dialog);
						}
						else
						{
							SaveSignatureOnline(sigCanvas.getBitmap(), (Signature) display, dialog);
						}
						
					});
					// Reject clears the canvas and leaves the drawing dialog open for another try.
					builder1.setNegativeButton("Reject", (dialog1, which) -> sigCanvas.ClearCanvas());
					AlertDialog screenOptions = builder1.create();
					screenOptions.setCanceledOnTouchOutside(false);
					screenOptions.show();
				};
				handler.postDelayed(runnable, 3000L);
			} else {
				AlertDialog.Builder builder12 = new AlertDialog.Builder(_context);
				builder12.setMessage("Signature is Required.");
				builder12.setNegativeButton("OK", (dialog12,which) -> {
					progress.setVisibility(View.INVISIBLE);
				});
				
				builder12.show();
			}
		});
		// Full-screen size (-1 is MATCH_PARENT) is applied to the window after show.
		android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = -1;
		lp.height = -1;
		dialog.getWindow().setAttributes(lp);
	}
	
	/**
	 * Stamps the row with the current time in three forms, stores the drawing as PNG bytes, writes
	 * the row back and closes the drawing dialog. For example, at 3:05 in the afternoon the time
	 * field reads 03:05 PM, while the combined value uses 24-hour form 15:05:00.
	 */
	private void SaveSignatureOffline(Bitmap signatureImage, OfflineSignature signature, AlertDialog canvasAlert){
		
 			Date collectionDateTime= new Date();			
			SimpleDateFormat collectionDate = new SimpleDateFormat("MM'/'dd'/'yyyy");  
			String collectionDateStr=collectionDate.format(collectionDateTime);
			signature.CollectionDate=collectionDateStr;
			
			SimpleDateFormat collectionTime = new SimpleDateFormat("hh:mm a");  
			String collectionTimeStr=collectionTime.format(collectionDateTime);
			signature.CollectionTime=collectionTimeStr;
			
			SimpleDateFormat collectionDateTime1 = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH:mm:ss");  
			// The combined stamp is formatted in the default time zone unless this check switches
			// it to UTC.
			if (collectionDateTime.toString().toUpperCase().endsWith("Z")) {
				collectionDateTime1.setTimeZone(TimeZone.getTimeZone("UTC"));
			    }
			String collectionDateTimeStr=collectionDateTime1.format(collectionDateTime);
			
			
			((SignaturePopupListAdapter<SignatureDisplay>) _signaturesList.getAdapter()).notifyDataSetChanged();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 does not change the bytes.
			signatureImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
			signature.CollectionDateTime=collectionDateTimeStr;
			signature.setSignatureImage(stream.toByteArray());
			// The drawing dialog is dismissed only after the write returns, so it stays open if
			// Update throws.
			_offlineSignatureSQLRepository.Update(signature);
			canvasAlert.dismiss();
		
	}

	/**
	 * Uploads the drawing to the signature's PostURL in a background task. Every failure informs
	 * the user and keeps the drawing dialog open; success refreshes the list and closes the
	 * drawing dialog.
	 */
	private void SaveSignatureOnline(final Bitmap signatureImage, final Signature signature,
			final AlertDialog canvasAlert) {
		new FetchTask<RESTCallResult<Void>>(_context) {
			protected RESTCallResult<Void> Get() throws Exception {
				return _signatureUploader.UploadSignatureSync(signatureImage, signature.PostURL);
			}

			protected void resultReceived(FetchTaskResult<RESTCallResult<Void>> result) {
				if (result.Error != null) {
					if ((result.Value != null) && (result.Value.statusCode == 403)) {
						_feedback.InformUser(result.Value.CustomError.Description);
						_logging.Log("Signature", "Get Signature", result.Error);
					} else {
						_feedback.InformUser("A problem occurred while attempting to get signatures. See log for details.");
						_logging.Log("Signature", "Get Signature", result.Error);
					}
				} else if (!result.Value.isSuccess()) {
					if ((result.Value.CustomError != null) && (result.Value.CustomError.Description != null)
							&& (!result.Value.CustomError.Description.isEmpty())) {
						_feedback.InformUser(result.Value.CustomError.Description);
					} else {
						_feedback.InformUser(
								"A problem occurred while attempting to get signatures. See log for details.");
						// Only this path logs without an exception, passing the result's text
						// instead.
						_logging.Log("Signature", "Get Signature", "UnSuccessful signature", result.toString());
					}
				} else {
					// A new fetch is started and its task is discarded. Its result rebinds the
					// existing list dialog, or closes it on error.
					LoadSignaturesOnline();
					canvasAlert.dismiss();
				}
			}
		}.executeInParallel();
	}
}
