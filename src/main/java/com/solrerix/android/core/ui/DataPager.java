/*
 * A paging control that inflates a layout holding first, previous, next and last image buttons
 * plus a page label, and tracks page size, page count and a current page that starts at 1. Button
 * clicks move the page through setPageNumber, which notifies the OnRefreshNeededListener and then
 * redraws the label and fades the buttons. The page count comes either from setMaxPages directly
 * or from a row count through setMaxPagesVia. All three values survive view state saving through
 * the nested SavedState parcel.
 */
package com.solrerix.android.core.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrerix.android.core.R;
import com.solrerix.core.data.IDataPager;

/**
 * A Pager widget.
 */
public class DataPager
		extends LinearLayout
		implements IDataPager {
	
	private TextView _label;
	
	ImageView firstButton;
	
	ImageView previousButton;
	
	ImageView nextButton;
	
	ImageView lastButton;
	
	private int pageSize = 10;
	
	private int maxPages = 1;
	
	/**
	 * Page numbers are 1-based; the buttons keep the page between 1 and maxPages, but
	 * setPageNumber itself applies no range check.
	 */
	private int pageNumber = 1;
	
	public DataPager( final Context c ) {
		super(c);
		init();
	}
	
	/** constructor
	 */
	public DataPager( final Context c, final AttributeSet attrs ) {
		
		super(c, attrs);
		init();
	}
	
	public int getMaxPages() {
		return maxPages;
	}
	
	public void setMaxPages( final int maxPages ) {
		
		// Unlike setMaxPagesVia, this leaves pageNumber unchanged even when it is now past the
		// last page.
		this.maxPages = maxPages;
		
		UpdateLabel();
		UpdateButtonVisibility();
	}
	
	public void setMaxPagesVia( final int numberOfRows ) {
		
		//determine how many rolling pages of data we're dealing with based on page size
		if( numberOfRows == 0 ) {
			this.maxPages = 1;
		}
		else {
			// Ceiling division: 25 rows at pageSize 10 gives 25 / 10 = 2, and the remainder 5 adds
			// one page, so 3 pages; 20 rows gives exactly 2. Zero rows still counts as one page.
			this.maxPages = (numberOfRows / pageSize);
			if( (numberOfRows % pageSize) > 0 ) {
				this.maxPages++;
			}
			
			// Pulls the current page back onto the last page, raising a refresh; for example, page
			// 4 with 25 rows becomes page 3.
			if( this.pageNumber > this.maxPages ) {
				setPageNumber( this.maxPages );
			}
		}
		
		UpdateLabel();
		UpdateButtonVisibility();
	}
	
	@Override
	public int getPageSize() {
		return pageSize;
	}
	
	public void setPageSize( final int pageSize ) {
		
		// maxPages is not recomputed here; a later setMaxPagesVia call divides by the new size.
		this.pageSize = pageSize;
		
		RaiseRefreshNeeded();
	}
	
	@Override
	public int getPageNumber() {
		return pageNumber;
	}
	
	public void setPageNumber( final int pageNumber ) {
		
		// Setting the current page again does nothing, so the listener is not fired without a real
		// change.
		if( this.pageNumber != pageNumber ) {
			this.pageNumber = pageNumber;
			
			// The listener runs before the label and buttons update, so during the callback
			// getPageNumber already returns the new page while the label still shows the old one.
			RaiseRefreshNeeded();
			
			UpdateLabel();
			UpdateButtonVisibility();
		}
	}
	
	OnRefreshNeededListener onRefreshNeededListener = null;
	
	private void init() {
		
		final LayoutInflater inflater = LayoutInflater.from( getContext() );
		// With attachToRoot true, the inflated views become children of this layout, which lets
		// the findViewById calls below find them.
		inflater.inflate( R.layout.widget_paging, this, true );
		
		firstButton = ( ImageView ) findViewById( R.id.widget_paging_first );
		previousButton = ( ImageView ) findViewById( R.id.widget_paging_previous );
		nextButton = ( ImageView ) findViewById( R.id.widget_paging_next );
		lastButton = ( ImageView ) findViewById( R.id.widget_paging_last );
		
		_label = ( TextView ) findViewById( R.id.widget_paging_text );
		
		final DataPager pager = this;
		
		firstButton.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick( final View v ) {
				
				// 1 is beginning
				if( pager.getPageNumber() > 1 ) {
					pager.setPageNumber( 1 );
				}
			}
		} );
		
		previousButton.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick( final View v ) {
				
				final int currentPageNumber = pager.getPageNumber();
				
				// 1 is beginning
				if( currentPageNumber > 1 ) {
					pager.setPageNumber( currentPageNumber - 1 );
				}
			}
		} );
		
		nextButton.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick( final View v ) {
				
				final int currentPageNumber = pager.getPageNumber();
				
				if( currentPageNumber < pager.getMaxPages() ) {
					pager.setPageNumber( currentPageNumber + 1 );
				}
			}
		} );
		
		lastButton.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick( final View v ) {
				
				if( pager.getPageNumber() < pager.getMaxPages() ) {
					//set to last page
					pager.setPageNumber( pager.getMaxPages() );
				}
			}
		} );
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		
		final Parcelable superState = super.onSaveInstanceState();
		final SavedState ss = new SavedState( superState );
		
		// Only the three paging values are saved; the refresh listener is not part of the saved
		// state.
		ss.maxPages = maxPages;
		ss.pageNumber = pageNumber;
		ss.pageSize = pageSize;
		
		return ss;
	}
	
	@Override
	public void onRestoreInstanceState( final Parcelable state ) {
		
		// A state not produced by onSaveInstanceState goes straight to the superclass.
		if( !( state instanceof SavedState ) ) {
			super.onRestoreInstanceState( state );
			return;
		}
		
		final SavedState ss = ( SavedState ) state;
		super.onRestoreInstanceState( ss.getSuperState() );
		
		maxPages = ss.maxPages;
		pageNumber = ss.pageNumber;
		pageSize = ss.pageSize;
		
		// Restored values bypass setPageNumber, so no refresh request is raised here.
		UpdateLabel();
		UpdateButtonVisibility();
	}
	
	private static class SavedState
			extends BaseSavedState {
		
		private int pageSize = 10;
		private int maxPages = 1;
		private int pageNumber = 1;
		
		SavedState( final Parcelable superState ) {
			super( superState );
		}
		
		private SavedState( final Parcel in ) {
			super( in );
			// The read order must match writeToParcel: pageSize, then maxPages, then pageNumber.
			pageSize = in.readInt();
			maxPages = in.readInt();
			pageNumber = in.readInt();
		}
		
		@Override
		public void writeToParcel( final Parcel out, final int flags ) {
			super.writeToParcel( out, flags );
			out.writeInt( pageSize );
			out.writeInt( maxPages );
			out.writeInt( pageNumber );
		}
		
		@Override
		public String toString() {
			
			return "DataPager.SavedState{" +
			Integer.toHexString( System.identityHashCode( this ) ) +
			" pageSize=" + pageSize +
			",  maxPages=" + maxPages +
			",  pageNumber=" + pageNumber +
			"}";
		}
		
		//required field that makes Parcelables from an Parcel
		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
				
				@Override
				public SavedState createFromParcel( final Parcel in ) {
					return new SavedState( in );
				}
				
				@Override
				public SavedState[] newArray( final int size ) {
					return new SavedState[size];
				}
			};
	}
	
	private void UpdateLabel() {
		
		int currentPage = this.getPageNumber();
		// don't display zero on label
		if( currentPage == 0 ) {
			currentPage = 1;
		}
		
		_label.setText( " " + currentPage + "/" + this.getMaxPages() + " " );
	}
	
	private void UpdateButtonVisibility() {
		
		final int currentPageNumber = this.getPageNumber();
		// The buttons fade over 500 ms rather than being removed; the click handlers check the
		// bounds themselves. With one page, all four fade out.
		if( currentPageNumber == 1 ) {
			previousButton.animate().alpha( 0 ).setDuration( 500 );
			firstButton.animate().alpha( 0 ).setDuration( 500 );
		}
		else {
			previousButton.animate().alpha( 1 ).setDuration( 500 );
			firstButton.animate().alpha( 1 ).setDuration( 500 );
		}
		
		if( currentPageNumber == this.getMaxPages() ) {
			nextButton.animate().alpha( 0 ).setDuration( 500 );
			lastButton.animate().alpha( 0 ).setDuration( 500 );
		}
		else {
			nextButton.animate().alpha( 1 ).setDuration( 500 );
			lastButton.animate().alpha( 1 ).setDuration( 500 );
		}
	}
	
	public interface OnRefreshNeededListener {
		
		public void onRefreshNeeded( final DataPager sender );
	}
	
	public void setOnRefreshNeededListener( final OnRefreshNeededListener onRefreshNeededListener ) {
		this.onRefreshNeededListener = onRefreshNeededListener;
	}
	
	private void RaiseRefreshNeeded() {
		
		// With no listener set, page changes only redraw the control.
		if( onRefreshNeededListener != null ) {
			onRefreshNeededListener.onRefreshNeeded( this );
		}
	}
}
