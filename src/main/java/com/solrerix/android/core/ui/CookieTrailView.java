package com.solrerix.android.core.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.core.IActionT;

/**
 * A ViewGroup that generates a visual representation of a CookieTrail object
 * Most of the management of the individual crumbs is done through databinding; 
 * however, because the crumbs are variable in number, the container used to generate 
 * the UI (this view) cannot also be databound.  
 * Therefore, CookieTrailView is just a generic ViewGroup compatible with all other 
 * ViewGroup objects to make it as easy as possible to embed within any View 
 */
public class CookieTrailView extends HorizontalScrollView {
	LinearLayout _cookieJar;
	IActionT<CookieCrumb> _handler;
	CookieTrail _boundTrail;	//store a reference to the trail in case we need it later
	/**
	 * 956 is the only value defined here. Callers compare results against this field, so change it
	 * here only.
	 */
	public static int RESULT_FINISHFORCOOKIECRUMB = 956;
	
    /**
     * Another of the constructors required to allow this view to be instantiated via an XmlParser and have a useful Context property
     * @param context
     * @param set
     */
    public CookieTrailView(Context context, AttributeSet set) {
    	
        // Both constructors must end in init(), or _cookieJar is null when SupplyTrail runs.
        super(context, set);
        init();
    }

    /**
     * Constructor 
     * @param context
     */
    public CookieTrailView(Context context) {
    	
        super(context);
        init();
    }
    
    /**
     * First step during creation of view
     */
    public void init() {
    	_cookieJar = new LinearLayout(getContext());
    	this._cookieJar.setOrientation(LinearLayout.HORIZONTAL);
    	// A HorizontalScrollView accepts a single child. Every crumb and arrow goes into
    	// _cookieJar instead.
    	addView(_cookieJar);
    }
    
    /**
     * Specifies a method that will be called if one of the buttons generated to represent the CookieTrail is clicked
     * @param handler
     */
    public void setOnClickListener(IActionT<CookieCrumb> handler) { this._handler = handler; }
    
    /**
     * Accepts a trail that will be used to generate the UI (notice the use of the term "supply" versus "datacontext"
     * referring to the fact that it is not maintained as a state object)
     * @param trail
     */
    public void SupplyTrail(CookieTrail trail) 
    { 
    	this._boundTrail = trail;
    	// GenerateUI only appends, so views from an earlier SupplyTrail call are removed from
    	// _cookieJar first.
    	_cookieJar.removeAllViews();
    	GenerateUI(); 
    }
    
    /**
     * Use the trail supplied to this view to generates buttons representing each crumb on the visible backdrop
     */
    private void GenerateUI()
    {
    	// An empty trail adds no views and never scrolls.
    	for (int x=0; x< _boundTrail.size(); x++)
    	{
    		boolean isLastCrumb = x == _boundTrail.size() -1;
    		TextView crumbUI = GetUIFor(_boundTrail.get(x), isLastCrumb);
    		_cookieJar.addView(crumbUI);
    	
    		//unless this is the last action, add an arrow text view to represent UI
    		if (isLastCrumb) { ScrollToRight(); }
    		else
    		{
    			TextView arrow = new TextView(this.getContext());
	        	arrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	        	arrow.setText(" > ");
	        	_cookieJar.addView(arrow);
    		}
    		
    	}
    }
    
    /**
     * The 100 ms delay lets the layout measure the new children first; a scroll requested before
     * that has no width to scroll to.
     */
    private void ScrollToRight()
    {
    	//we also need to ensure that the view is scrolled to the right because it won't automatically anchor there if we have a lot of crumbs.
    	//we use the "post" method b/c the view won't be sized correctly yet if we try and scroll immediately
        final HorizontalScrollView trailView = this;
        postDelayed(
                new Runnable() {
                        @Override
                        public void run() {
                                trailView.fullScroll(View.FOCUS_RIGHT);
                        }
                }, 100L);
    }
    
    /**
     * Generates and returns a TextView for the specified trail item
     * The last trail item is shown as plain text since it represents the current position within the nav structure;
     * all earlier items are shown as clickable, underlined links
     * @param crumb
     * @param visible True if the crumb is the last item of the trail
     * @return
     */
    private TextView GetUIFor(final CookieCrumb crumb, boolean visible)
    {
    	final TextView button = new TextView(this.getContext());
    	button.setBackgroundDrawable(null);
    	// The crumb stored in the tag is how crumb_click finds out which crumb was tapped.
    	button.setTag(crumb);
    	button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
    	// Only the last crumb takes this branch. It gets no click listener, so tapping the current
    	// position never reaches _handler.
    	if (visible)
    	{
    		button.setText(crumb.getDisplayText());
    	}else{
	    	button.setOnClickListener(this.crumb_click);
	    	button.setTextColor(AndroidHelperMethods.LinkRed);
	    	SpannableString content = new SpannableString(crumb.getDisplayText());
	        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	        button.setText(content);
    	}
    	
    	final CookieTrailView owner = this;
    	// Later DisplayText changes replace the caption with the new string, underlined again for
    	// link crumbs, then scroll again because the wider text can push the end out of view.
    	crumb.addPropertyChangedHandler(CookieCrumb.DisplayTextProperty, (p, u) -> {
				if (visible) { button.setText(u); }
				else
				{
					SpannableString updated = new SpannableString(u);
					updated.setSpan(new UnderlineSpan(), 0, updated.length(), 0);
					button.setText(updated);
				}
				//after setting the text we also need to ensure that the view is scrolled to the right
				owner.ScrollToRight();
			});
    	
    	return button;
    }
    
    /**
     * Fired whenever a registered "crumb" is clicked
     */
    View.OnClickListener crumb_click = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
			// With no handler set, clicks are ignored. This handler is set through the IActionT
			// overload, not View.setOnClickListener(View.OnClickListener).
			if (_handler != null) { _handler.Do((CookieCrumb) v.getTag()); }	
		}
    	
    };
}
