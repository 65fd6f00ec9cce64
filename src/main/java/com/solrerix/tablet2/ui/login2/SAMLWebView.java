/*
 * A WebView subclass that forwards the three standard constructors, so it can be created in code
 * or inflated from a layout. It adds ScrollContentToCenter.
 */
package com.solrerix.tablet2.ui.login2;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SAMLWebView extends WebView {

    public SAMLWebView(Context context){
        super(context);
    }

    public SAMLWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SAMLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void ScrollContentToCenter()
    {
        int scrollRangeWidth = computeHorizontalScrollRange();
        int scrollRangeHeight = computeVerticalScrollRange();

        // Scrolls to half of each scroll range; for example, ranges of 2000 and 3000 give
        // scrollTo(1000, 1500).
        scrollTo(scrollRangeWidth / 2, scrollRangeHeight / 2);
    }
}
