/*
 * Page navigation bar with first, previous, next and last buttons and a "current / total" label.
 * Owners supply the four click actions and the page count. Each button first moves the current
 * page and refreshes the button states, then calls its action, so the owner only has to move its
 * own data.
 */
package com.solrerix.tablet2.ui.Toolkits;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrerix.core.IAction;
import com.solrerix.tablet2.R;

public class ToolkitPager extends LinearLayout {

	public IAction OnFirstClick;
	public IAction OnLastClick;
	public IAction OnNextClick;
	public IAction OnPreviousClick;

	/**
	 * Pages are numbered from 1.
	 */
	private int _currentPage = 1;
	private int _totalPages = 1;
	
	private ImageView firstButton;
	private ImageView lastButton;
	private ImageView nextButton;
	private ImageView previousButton;
	private TextView _label;
	
	public ToolkitPager(Context context) {
		super(context);
		init();
	}

	public ToolkitPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Takes the page as given and enables buttons from its position: with 5 pages, page 1 disables
	 * first and previous, page 5 disables next and last, and page 3 enables all four.
	 */
	public void SetCurrentPage(int currentPage) {

		if (_totalPages == 1) { // If only a single page, disable all buttons
			firstButton.setEnabled(false);
			previousButton.setEnabled(false);
			nextButton.setEnabled(false);
			lastButton.setEnabled(false);
            _currentPage = 1;
            UpdateLabel();
			return;
		}

		_currentPage = currentPage;

		if (_currentPage == 1) { // Disable "first" and "previous" if this is the first page
			firstButton.setEnabled(false);
			previousButton.setEnabled(false);
			
			nextButton.setEnabled(true);
			lastButton.setEnabled(true);
		}
		else if (_currentPage == _totalPages) { // Disable "next" and "last" if this is the last page
			firstButton.setEnabled(true);
			previousButton.setEnabled(true);
			nextButton.setEnabled(false);
			lastButton.setEnabled(false);
		}
		else {
			firstButton.setEnabled(true);
			previousButton.setEnabled(true);
			nextButton.setEnabled(true);
			lastButton.setEnabled(true);
		}
		
		UpdateLabel();
	}
	
	/**
	 * Only the label is refreshed here; button states follow the new total on the next
	 * SetCurrentPage, so callers set the total first.
	 */
	public void SetTotalPages(int totalPages) {
		_totalPages = totalPages;
		UpdateLabel();
	}
	
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.widget_paging, this, true);
		
		firstButton = (ImageView)findViewById(R.id.widget_paging_first);
		previousButton = (ImageView)findViewById(R.id.widget_paging_previous);
		nextButton = (ImageView)findViewById(R.id.widget_paging_next);
		lastButton = (ImageView)findViewById(R.id.widget_paging_last);
		_label = (TextView)findViewById(R.id.widget_paging_text);
		
		firstButton.setOnClickListener(v -> {
            SetCurrentPage(1);
            UpdateLabel();
            // The four click actions are called without a null check, so all must be assigned
            // before the buttons are used.
            OnFirstClick.Do();
        });
		
		previousButton.setOnClickListener(v -> {
            SetCurrentPage(_currentPage - 1);
            UpdateLabel();
            OnPreviousClick.Do();
        });
		
		nextButton.setOnClickListener(v -> {
            SetCurrentPage(_currentPage + 1);
            UpdateLabel();
            OnNextClick.Do();
        });
		
		lastButton.setOnClickListener(v -> {
            SetCurrentPage(_totalPages);
            UpdateLabel();
            OnLastClick.Do();
        });
		
		UpdateLabel();
		
		firstButton.setEnabled(false); // This is the first page, so disable "first" and "previous" buttons
		previousButton.setEnabled(false);
	}
	
	private void UpdateLabel() {
		// Shows, for example, "2 / 5".
		_label.setText(_currentPage + " / " + _totalPages);
	}
}
