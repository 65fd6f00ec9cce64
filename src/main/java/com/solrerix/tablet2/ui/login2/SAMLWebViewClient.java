package com.solrerix.tablet2.ui.login2;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.ILoggingService;

class SAMLWebViewClient extends WebViewClient
{
     @Inject FeedbackService _feedback;
     @Inject ILoggingService _logging;
     private IAction _onLoad;
     private IActionT<Boolean> _onSuccess;
     private String _SAMLToken;

     /**
      * Fills the injected feedback and logging fields from the context's injector before the
      * callbacks are stored, so both must be available whenever any callback below runs.
      */
     public SAMLWebViewClient(Context context, IActionT<Boolean> onSuccess, IAction onLoad)
     {
          AndroidHelperMethods.RoboInject(context, this);
          _onSuccess = onSuccess;
          _onLoad = onLoad;
     }

     @Override
     public boolean shouldOverrideUrlLoading(WebView view, String url)
     {
          //intercepted redirect with solrerixmobile://? containing credentials
          if (url.contains("solrerixmobile://"))
          {
               // The callback receives true only when a non-empty token was found in the URL.
               _onSuccess.Do(ExtractParams(url));

               // Returning true stops the WebView from trying to load the custom-scheme URL
               // itself.
               return true;
          }
          return false;
     }

     @Override
     public void onPageFinished(WebView view, String url)
     {
          //fires when a redirect loads

          _onLoad.Do();

          //center on the loading circle
          ((SAMLWebView)view).ScrollContentToCenter();
     }

     @TargetApi(Build.VERSION_CODES.N)
     @Override
     public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
     {
          // An HTTP error on the main page is reported to the caller as a failed login through the
          // same success callback.
          if (!request.isForMainFrame())
               return;
          _logging.Log("Login","SAML Provider","SAML provider returned the following error", errorResponse.getReasonPhrase());
          _feedback.InformUser("Error " + errorResponse.getStatusCode() + " received while attempting to log in through the SAML Provider.");
          _onSuccess.Do(false);
     }

     /**
      * Returning null lets the WebView load every request normally.
      */
     @Override
     public WebResourceResponse shouldInterceptRequest(WebView view, String url)
     {
          return null;
     }

     private boolean ExtractParams(String url)
     {
          String[] credentialsArray = url.split("[?#&]");
          String message = "";
          String token = "";

          for (String credential : credentialsArray)
          {
               if (credential.toLowerCase().contains("token="))
               {
                    // Drops the six-character "token=" prefix and percent-decodes the rest, so
                    // "token=a%2Bb" gives "a+b". A later token part overwrites an earlier one.
                    token = Uri.decode(credential.substring(6));
               }
               else if (credential.toLowerCase().contains("message="))
               {
                    message = Uri.decode(credential.substring(8));
               }
          }

          // Without a token, any message is neither logged nor shown and the login counts as
          // failed.
          if (PrepareSAMLToken(token))
          {
               DisplayMessage(message);
               return true;
          }

          return false;
     }

     /**
      * An empty token leaves the stored token unchanged, so GetSAMLToken keeps returning null
      * until a token has been found.
      */
     private boolean PrepareSAMLToken(String token)
     {
          if (!token.isEmpty())
          {
               _SAMLToken = token;

               return true;
          }

          return false;
     }

     private void DisplayMessage(String message)
     {
          //show any non-"OK" messages that were included as part of the solrerixmobile url
          if (!message.isEmpty() && !message.toLowerCase().equals("ok"))
          {
               _logging.Log("Login","URL Message","The solrerixmobile:// url contained the following message", message);
               _feedback.InformUser(message);
          }
     }

     public String GetSAMLToken()
     {
          return _SAMLToken;
     }
}
