/*
 * Coordinates a documents popup for the current activity. It creates or reopens the popup, decides
 * which activity results it handles, and asks for a description before a picked file is uploaded
 * through that popup. _documentsPopup is created lazily by Show or EnsureOpen, or supplied through
 * SetDocumentsPopup. Each path that calls into the popup first makes sure it exists.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.rest.communication.IOfflineStateProvider;
import com.solrerix.tablet2.R;

public class DocumentsComposite {

	@Inject Activity activity;
	
	@Inject FeedbackService _feedback;
	DocumentsPopup _documentsPopup;
	
	@Inject IOfflineStateProvider _offlineStateProvider;
	
	public DocumentsComposite() {
		
	}
	
	public void PromptForDocumentDescription(final Uri imageUri, final int imageRequest) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            final View dialogView = inflater.inflate(R.layout.dialog_add_document, null);

            builder.setView(dialogView);

            // Offline, the label's layout text is replaced with a plain request for a description.
            if (IsOffline())
            {
		        TextView label = (TextView) dialogView.findViewById(R.id.documents_desc_label);
		        label.setText("Please enter a description for this document.");
            }
            final EditText editText = (EditText) dialogView.findViewById(R.id.txt_webdesc);
            
            builder.setPositiveButton("Ok", (dialog1, which) -> {
				String description = editText.getText().toString();
				// Needs _documentsPopup to exist when Ok is pressed; HandleOnActivityResult
				// ensures this before it opens the prompt.
				_documentsPopup.BeginDocumentUpload(imageUri, description, imageRequest);
			});

            builder.setNegativeButton("Cancel", (dialog11, which) -> {
            });

        final AlertDialog dialog = builder.create();
        // The keyboard starts hidden, and the first focus change on the text field switches the
        // window to panning so the field stays visible while typing.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        editText.setOnFocusChangeListener((View v, boolean hasFocus) -> dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN));
        dialog.show();
	}
	
	
	public boolean WillHandleOnActivityResult (int requestCode, int resultCode) {
		// A cancelled result is claimed only when no popup exists yet or the popup is still open.
		// With an existing but closed popup, a cancellation returns false.
		if (resultCode == Activity.RESULT_CANCELED && _documentsPopup != null && _documentsPopup.IsDocumentsOpen == false) return false;
		// Otherwise it handles the three document request codes and any cancellation; other codes
		// with a non-cancel result are left to the caller.
		return requestCode == DocumentsPopup.DOCUMENT_ADDPICTURE || requestCode == DocumentsPopup.DOCUMENT_ADDEXISTING || requestCode == DocumentsPopup.DOCUMENT_ADDVIDEO || resultCode == Activity.RESULT_CANCELED;
	}
	
	public void HandleOnActivityResult(int requestCode, int resultCode, Uri fileUri, Object data, IHoldDocumentUri docReceiver)
	{
		// Reopening or creating the popup comes first, so the description prompt's upload call has
		// a popup to use.
		EnsureOpen(data, docReceiver);
		
		// A cancelled result or a missing file reopens the popup but asks for no description.
		if (fileUri != null && resultCode != Activity.RESULT_CANCELED) {
			PromptForDocumentDescription(fileUri, requestCode);
		}
	}
	
	public void Show(Object data, IHoldDocumentUri docReceiver) {
		// Replaces any earlier popup with a new one that reflects the current offline state.
		_documentsPopup = new DocumentsPopup(activity, data, IsOffline(), docReceiver);
		_documentsPopup.Show();
	}
	
	public void SetDocumentsPopup(DocumentsPopup documentsPopup) {
		_documentsPopup = documentsPopup;
	}

	private boolean IsOffline()
	{
		return _offlineStateProvider.getIsOffline();
	}
	
	public void EnsureOpen(Object pageContext, IHoldDocumentUri docReceiver) {
		
		if (_documentsPopup == null) Show(pageContext, docReceiver); 
		else
		{
			_documentsPopup.OpenPopup();
		}
	}
	
	public void AddPictureFromCamera(Object pageContext, IHoldDocumentUri docReceiver) {
		// The popup must exist before the camera is started, so it is created or reopened first.
		EnsureOpen(pageContext, docReceiver);
		_documentsPopup.AddPictureFromCamera();	
	}

}
