/*
 * Builds the SAML sign-in screen. It inflates its layout, configures the SAMLWebView with a
 * SAMLWebViewClient that receives both the authentication callback and a page-loaded action, and
 * loads the IdP URL. LoginPrompt places GetMainView in a dialog, reads the token through
 * GetSAMLToken after a successful callback, and calls CloseWebView when finished.
 */
package com.solrerix.tablet2.ui.login2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.tablet2.R;

public class SAMLLoginView {

    private View _rootLayout;
    private LinearLayout _linearLayout;
    private SAMLWebView _webView;
    private Context _context;

    /**
     * The injected value is replaced in ConfigureWebViewClient by a client built with this view's
     * callbacks.
     */
    @Inject
    private SAMLWebViewClient _samlWebViewClient;
    private LoadingIndicator _loadingIndicator;

    public View GetMainView(){ return _linearLayout; }

    public SAMLLoginView(Context context, String samlUrl, IActionT<Boolean> onSAMLAuth) {

        _context = context;

        LayoutInflater layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = layoutInflater.inflate(R.layout.saml_view, null);
        _webView = _rootLayout.findViewById(R.id.saml_web_view);
        _linearLayout = _rootLayout.findViewById(R.id.saml_layout);
        _loadingIndicator = _rootLayout.findViewById(R.id.saml_loading);

        ConfigureWebViewClient(samlUrl, onSAMLAuth);
    }

    private void ConfigureWebViewClient(String samlUrl, IActionT<Boolean> onSAMLAuth) {

        // When the sign-in page finishes loading, make the page visible again
        IAction samlPageFinishedLoading = () -> {
            _webView.setVisibility(View.VISIBLE);
            _loadingIndicator.setVisibility(View.GONE);
        };
        // The client is given the caller's result callback and the page-finished action, which
        // hides the loading indicator.
        _samlWebViewClient = new SAMLWebViewClient(_context, onSAMLAuth, samlPageFinishedLoading);

        // Go to the sign in page
        _webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Caching is off, so every sign-in loads the page fresh, and JavaScript is enabled for the
        // sign-in page.
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebViewClient(_samlWebViewClient);
        _webView.loadUrl(samlUrl);

    }

    public String GetSAMLToken(){
        // LoginPrompt calls this only after onSAMLAuth reports success.
        return _samlWebViewClient.GetSAMLToken();
    }

    public void CloseWebView() {
        // The web view is destroyed before being hidden, so it must not be used again afterwards.
        _webView.destroy();
        _webView.setVisibility(View.GONE);
        _rootLayout.setVisibility(View.GONE);
    }
}
