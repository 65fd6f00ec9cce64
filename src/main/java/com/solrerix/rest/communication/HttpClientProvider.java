/*
 * Holds two lazily created AndroidHttpClient instances, one for ordinary requests and one for
 * long-running ones, and get returns the matching one by flag. As a Guice singleton it shares both
 * clients across every injection point. Calling an Initialize method again closes the existing
 * client before replacing it.
 */
package com.solrerix.rest.communication;

import android.net.http.AndroidHttpClient;

import com.google.inject.Singleton;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@Singleton
public class HttpClientProvider {

    private AndroidHttpClient _httpClient;
    private AndroidHttpClient _longRunningHttpClient;

    public HttpClient get(boolean longRunning){
        if(longRunning){
            if(_longRunningHttpClient == null)
                InitializeLongRunning();
            return _longRunningHttpClient;
        }else{
            if(_httpClient == null)
                Initialize();
            return _httpClient;
        }
    }

    public void Initialize(){
        if(_httpClient != null)
            _httpClient.close();

        _httpClient = AndroidHttpClient.newInstance("Android");
        HttpParams params = _httpClient.getParams();

        // Socket read timeout of 300000 ms; this client also allows up to 15 connections per
        // route.
        HttpConnectionParams.setSoTimeout(params, 300000);//5 minutes

        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(15));
    }

    public void InitializeLongRunning(){
        if(_longRunningHttpClient != null)
            _longRunningHttpClient.close();

        _longRunningHttpClient = AndroidHttpClient.newInstance("AndroidLongRunning");
        HttpParams params = _longRunningHttpClient.getParams();

        // Socket read timeout of 1800000 ms; no per-route connection limit is set here, so the
        // library default applies.
        HttpConnectionParams.setSoTimeout(params, 1800000);//30 minutes
    }
}
