/*
 * Binds SignatureDisplay items to signature_list_item rows. A row with a collection time shows the
 * name and that time. A row without one shows a capture button that hands the item to
 * OnCaptureSignature.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solrerix.core.IActionT;
import com.solrerix.rest.core.SignatureDisplay;
import com.solrerix.tablet2.R;

import java.util.ArrayList;

public class SignaturePopupListAdapter<T extends SignatureDisplay> extends ArrayAdapter<T> {
	private Context _context;
	private LayoutInflater _inflater;
	private ArrayList<T> _signatures;
	/**
	 * Set by the owner after construction; while it is null, capture taps do nothing.
	 */
	public IActionT<SignatureDisplay> OnCaptureSignature;

	public SignaturePopupListAdapter(Context context, ArrayList<T> signatures) {
		super(context, R.layout.signature_list_item, signatures);
		_context = context;
		_signatures = signatures;
		_inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		// Rows are recycled, so each branch below sets the date text and the button visibility
		// again.
		if (view == null) {
			view = _inflater.inflate(R.layout.signature_list_item, null);
		}

		final SignatureListItem item = new SignatureListItem();
		item.Label = (TextView)view.findViewById(R.id.signature_label);
		item.CollectionDate = (TextView)view.findViewById(R.id.signature_value);
		item.CaptureSignatureButton = (Button)view.findViewById(R.id.signature_capture_button);

		SignatureDisplay signatureDisplay = _signatures.get(position);
		item.Label.setText(signatureDisplay.Name);
		// INVISIBLE hides the capture button but keeps its space in the row.
		if(TextUtils.isEmpty(signatureDisplay.CollectionDateTimeDisplay()) == false) {
			item.CollectionDate.setVisibility(View.VISIBLE);
			item.CollectionDate.setText(signatureDisplay.CollectionDateTimeDisplay());
			item.CaptureSignatureButton.setVisibility(View.INVISIBLE);
		} else {
			item.CollectionDate.setText("");
			item.CaptureSignatureButton.setVisibility(View.VISIBLE);
			// The listener is set on each bind, so it refers to the item at this position rather
			// than one from an earlier use of the view.
			item.CaptureSignatureButton.setOnClickListener(v -> {
				if (OnCaptureSignature != null) {
					OnCaptureSignature.Do(signatureDisplay);
				}
			});
		}

		return view;
	}

	/**
	 * Holder for one row's views, created again on every getView call rather than stored on the
	 * view.
	 */
	public class SignatureListItem {
		TextView Label;
		TextView CollectionDate;
		Button CaptureSignatureButton;
	}
}
