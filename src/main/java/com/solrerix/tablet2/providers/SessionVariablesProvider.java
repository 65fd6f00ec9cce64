/*
 * Keeps per-session values in nullable fields: the logged-in flag, current user, auth token and
 * its decode flag, category code, offline flag, selected client, upload size limit and popup flag.
 * Each field is filled from private SharedPreferences on its first read, and its setter updates
 * the field and commits the new value so a later process can read it back. Every value lives in
 * its own preferences file, named with the same key the entry is stored under. The current REST
 * client is persisted only as an integer id and turned back into settings through the injected
 * repository. Activation code, map credentials and the class-tracking map stay in memory only.
 */
package com.solrerix.tablet2.providers;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.ITokenProvider;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.rest.communication.IOfflineStateProvider;
import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.rest.core.AuthorizationToken;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds session specific variables. Values are cached in memory and persisted to
 * shared preferences so they survive the application being killed.
 */
@Singleton
public class SessionVariablesProvider implements ICurrentUserProvider, ICurrentRestClientProvider, IOfflineStateProvider, ITokenProvider {
	
	//#region Fields
	
	@Inject	Application _application;
	/**
	 * Turns a stored client id into RestClientSettings inside getCurrentClientFromID.
	 */
	@Inject	RestClientSettingsSQLRepository _clientListProvider;
	
	//Keys for prefs used
	private static final String CURRENTUSERKEY="Session_CurrentUser";
	/**
	 * Each key below is used both as the preferences file name and as the entry name inside it.
	 */
	private static final String TOKENPROVIDERKEY="Session_Identity_Server_Token";
	private static final String TOKENDECODERKEY="Session_Token_Decoder";
	private static final String CURRENTCLIENTKEY ="Session_CurrentClient";
	private static final String ISLOGGEDINKEY ="Session_IsLoggedIn";
	private static final String ISWORKINGOFFLINE ="Session_IsWorkingOffline";
	private static final String LASTSELECTEDCLIENT = "Session_LastSelectedClient";
	private static final String ACTIVECATEGORYCODEKEY = "Session_CategoryCode";
	private static final String WORKORDERVIEWTOOPENPOPUP  = "Session_Work_Order_View_To_Open_Popup";
	private static final String MAXDOCUMENTUPLOADSIZE ="Offline_Session_MaxDocumentUploadSize";
	
	/**
	 * Set through setActivationCode and held only in memory; it is never written to preferences.
	 */
	private String _activationCode;	

	/**
	 * For the boxed fields, null means not yet loaded; the matching getter reads preferences once
	 * and caches the result.
	 */
	private Boolean _isLoggedIn;
	private String _currentUser;
	private AuthorizationToken _currentToken;
	/**
	 * Package-private cache of the resolved client; filled by getCurrentRestClient or
	 * setCurrentRestClient.
	 */
	RestClientSettings _currentClient;
	private String _categoryCode;
	private Boolean _isWorkingOffline;
	private String _lastSelectedClient;
	private Integer _maxDocumentUploadSize;
	private Boolean _workOrderViewToOpenPopup;
	/**
	 * Map credentials exist only in memory, so they are null again after a process restart.
	 */
	private String _secureMapUserName;
	private String _secureMapPassword;
	/**
	 * Maps a caller-chosen key to a list of (class name, instance) pairs; created lazily by
	 * setClassTracking.
	 */
	private HashMap<String, ArrayList<KeyValuePair<String,Object>>> _classSpecificState;
	/**
	 * Cached token decode flag; null means it is re-read from preferences, where a missing entry
	 * gives true.
	 */
	private Boolean _tokenDecode;
	
	//#endregion
	
	public void setActivationCode(String code){_activationCode=code;}
	
	@Override
	public boolean IsLoggedIn() {
		// A missing entry yields false, so a fresh install reports not logged in.
		if(_isLoggedIn == null)
			_isLoggedIn = _application.getApplicationContext().getSharedPreferences(ISLOGGEDINKEY, Context.MODE_PRIVATE)
							.getBoolean(ISLOGGEDINKEY, false);
		
		return _isLoggedIn;
	}

	public void IsLoggedIn(boolean value) {
		_isLoggedIn = value;
		// commit() writes synchronously, so the flag is stored before this method returns.
		SharedPreferences.Editor editor = _application.getApplicationContext().getSharedPreferences(ISLOGGEDINKEY, Context.MODE_PRIVATE).edit();
		editor.putBoolean(ISLOGGEDINKEY, value);
		editor.commit();
	}
		
	@Override
	public String getCurrentUser(){
		// When nothing is stored the field stays null, so each call reads preferences again until
		// a user is set.
		if(_currentUser == null){_currentUser = _application.getApplicationContext().getSharedPreferences(CURRENTUSERKEY, Context.MODE_PRIVATE).getString(CURRENTUSERKEY, null);}
		
		return _currentUser;
	}
	
	public void setCurrentUser(String value){
		_currentUser = value;
		SharedPreferences.Editor editor = _application.getApplicationContext().getSharedPreferences(CURRENTUSERKEY, Context.MODE_PRIVATE).edit();
		// Null or empty removes the entry instead of storing "", so a fresh read returns null
		// rather than an empty name.
		if(value != null && ! value.isEmpty())
			editor.putString(CURRENTUSERKEY, value);
		else
			editor.remove(CURRENTUSERKEY);
		editor.commit();
	}

	@Override
	public AuthorizationToken getToken(){ 
		// The token is rebuilt from the stored string only on first access, or after ClearToken or
		// setToken(null) has dropped the cache.
		if(_currentToken == null){
			SharedPreferences prefs = _application.getApplicationContext().getSharedPreferences(TOKENPROVIDERKEY, Context.MODE_PRIVATE);
			// decode and decodeToken hold the same value from getTokenDecoder, which is true when
			// no flag was saved.
			Boolean decode = getTokenDecoder();
			String value = prefs.getString(TOKENPROVIDERKEY, null);
			boolean decodeToken = getTokenDecoder();
			// With decoding on, the constructor receives the encoded string; otherwise a blank
			// token gets Encoded and DecodeToken assigned directly. A token object is built even
			// when no string is stored and value is null.
			if(decode) {
				_currentToken = new AuthorizationToken(value,decodeToken );
			}
			else {
				_currentToken = new AuthorizationToken();
				_currentToken.Encoded = value;
				_currentToken.DecodeToken = decodeToken;
			}
		}
		
		return _currentToken;
	}
	
	public void setToken(AuthorizationToken value){ 

		// Only value.Encoded is persisted; any other token fields survive only in this cached
		// instance.
		_currentToken = value;
		SharedPreferences.Editor editor = _application.getApplicationContext().getSharedPreferences(TOKENPROVIDERKEY, Context.MODE_PRIVATE).edit();
		// Removing the token also drops the decode flag from memory and preferences, so the next
		// getToken uses the default of true.
		if(value == null) {
			editor.remove(TOKENPROVIDERKEY);
			_tokenDecode = null;
			_application.getApplicationContext().getSharedPreferences(TOKENDECODERKEY, Context.MODE_PRIVATE).edit().remove(TOKENDECODERKEY).commit();

		}
		else {
			editor.putString(TOKENPROVIDERKEY, value.Encoded); 
		}
		editor.commit();
	}

	@Override
	public void ClearToken()
	{
		// Has the same effect as setToken(null): clears the cached token and decode flag and both
		// stored entries.
		_currentToken = null;
		SharedPreferences.Editor editor = _application.getApplicationContext().getSharedPreferences(TOKENPROVIDERKEY, Context.MODE_PRIVATE).edit();
		editor.remove(TOKENPROVIDERKEY);
		_tokenDecode = null;
		_application.getApplicationContext().getSharedPreferences(TOKENDECODERKEY, Context.MODE_PRIVATE).edit().remove(TOKENDECODERKEY).commit();
		editor.commit();
	}

	/**
	 * Returns the current store token decode value
	 */
	private Boolean getTokenDecoder(){

		// Defaults to true when no flag has been saved.
		if(_tokenDecode == null){
			_tokenDecode = _application.getApplicationContext().getSharedPreferences(TOKENDECODERKEY, Context.MODE_PRIVATE).getBoolean(TOKENDECODERKEY, true);
		}

		return _tokenDecode;
	}

	/**
	 * Save  a new state token decoder
	 */
	public void setTokenDecoder(Boolean value){

		_tokenDecode = value;
		SharedPreferences.Editor editor = _application.getApplicationContext().getSharedPreferences(TOKENDECODERKEY, Context.MODE_PRIVATE).edit();
		editor.putBoolean(TOKENDECODERKEY, value);
		editor.commit();
	}
	
	public String getCategoryCode(){
		if(_categoryCode == null){_categoryCode = _application.getApplicationContext().getSharedPreferences(ACTIVECATEGORYCODEKEY, Context.MODE_PRIVATE).getString(ACTIVECATEGORYCODEKEY, null);}
		
		return _categoryCode;
	}
	
	/**
	 * Null or empty removes the stored code, as in setCurrentUser.
	 */
	public void setCategoryCode(String value){
		_categoryCode = value;
		SharedPreferences.Editor editor = _application.getApplicationContext().getSharedPreferences(ACTIVECATEGORYCODEKEY, Context.MODE_PRIVATE).edit();
		if(value != null && ! value.isEmpty())
			editor.putString(ACTIVECATEGORYCODEKEY, value);
		else
			editor.remove(ACTIVECATEGORYCODEKEY);
		editor.commit();
	}
	
	public boolean getIsWorkingOffline() {
		// Defaults to false, so the app counts as online until the flag is set.
		if(_isWorkingOffline == null)
			_isWorkingOffline = _application.getApplicationContext().getSharedPreferences(ISWORKINGOFFLINE, Context.MODE_PRIVATE)
							.getBoolean(ISWORKINGOFFLINE, false);
		
		return _isWorkingOffline;
	}

	public void setIsWorkingOffline(boolean value) {
		_isWorkingOffline = value;
		SharedPreferences.Editor editor = _application.getApplicationContext().getSharedPreferences(ISWORKINGOFFLINE, Context.MODE_PRIVATE).edit();
		editor.putBoolean(ISWORKINGOFFLINE, value);
		editor.commit();
	}
	
	/**
	 * Retrieves a populated RestClientSettings, or null if nothing.
	 */
	@Override
	public RestClientSettings getCurrentRestClient(){
		// A null lookup result is not cached, so every call retries until a client id has been
		// stored.
		if(_currentClient == null) {
			_currentClient = getCurrentClientFromID();
		}
		return _currentClient;
	}

	/**
	 * Scheme://Host/ApplicationPath of the current client, the root RequestExecutor puts in front
	 * of relative paths.
	 */
	public String getServerUrl(){
		RestClientSettings current = getCurrentRestClient();
		return current.Scheme + "://" + current.Host + "/" + current.ApplicationPath;
	}

	/**
	 * Set the ID from a RestClientSettings.
	 */
	public void setCurrentRestClient(RestClientSettings value) {
		// Caches the object but persists only its AutoNumber; an AutoNumber of 0 or -1 removes the
		// stored id while this process keeps the cached object.
		_currentClient = value;
		setCurrentClientID(value.AutoNumber);
	}
	
	/**
	 * Gets a RestClientSettings from the stored identity
	 */
	public RestClientSettings getCurrentClientFromID() {

		int clientID = getCurrentClientID();
		
		// -1 (nothing stored) and 0 both mean no client, matching the clearing rule in
		// setCurrentClientID.
		if(clientID == -1 || clientID == 0) return null;

		return _clientListProvider.GetByPrimaryKey(clientID);
	}
	
	/***
	 * Gets the current client id in use (or -1)
	 */
	public int getCurrentClientID() {
		// Not cached, so preferences are read on every call.
		return _application.getApplicationContext().getSharedPreferences(CURRENTCLIENTKEY, Context.MODE_PRIVATE)
				.getInt(CURRENTCLIENTKEY, -1);		
	}

	/**
	 * Stores the current client id; 0 or -1 clears it
	 */
	public void setCurrentClientID(int value) {
		SharedPreferences.Editor editor = _application.getApplicationContext().getSharedPreferences(CURRENTCLIENTKEY, Context.MODE_PRIVATE).edit();
		// 0 and -1 clear the entry, so any stored id is some other value.
		if(value != 0 && value != -1)
			editor.putInt(CURRENTCLIENTKEY, value);
		else
			editor.remove(CURRENTCLIENTKEY);
		editor.commit();
	}
	
	public String getLastSelectedClient(){
		if(_lastSelectedClient == null){_lastSelectedClient = _application.getApplicationContext().getSharedPreferences(LASTSELECTEDCLIENT, Context.MODE_PRIVATE).getString(LASTSELECTEDCLIENT, null);}
		
		return _lastSelectedClient;
	}
	
	public void setLastSelectedClient(String value){
		_lastSelectedClient = value;
		SharedPreferences.Editor editor = _application.getApplicationContext().getSharedPreferences(LASTSELECTEDCLIENT, Context.MODE_PRIVATE).edit();
		if(value != null && ! value.isEmpty())
			editor.putString(LASTSELECTEDCLIENT, value);
		else
			editor.remove(LASTSELECTEDCLIENT);
		editor.commit();
	}		

	/**
	 * Returns whether the app is working offline
	 */
	@Override
	public boolean getIsOffline() {
		// IOfflineStateProvider sees the same cached flag as getIsWorkingOffline.
		return getIsWorkingOffline();
	}
	
	public int getMaxDocumentUploadSize()
	{
		// Defaults to 2 when nothing is stored.
		if (_maxDocumentUploadSize == null) { _maxDocumentUploadSize = _application.getApplicationContext().getSharedPreferences(MAXDOCUMENTUPLOADSIZE, Context.MODE_PRIVATE).getInt(MAXDOCUMENTUPLOADSIZE, 2); }
		
		return _maxDocumentUploadSize;
	}
	
	public void setMaxDocumentUploadSize(Integer value)
	{
		_maxDocumentUploadSize = value;
		SharedPreferences.Editor editor = _application.getApplicationContext().getSharedPreferences(MAXDOCUMENTUPLOADSIZE, Context.MODE_PRIVATE).edit();
		// Null removes the entry and leaves the field null, so the next get reloads from
		// preferences and returns 2.
		if (value == null)
			editor.remove(MAXDOCUMENTUPLOADSIZE);
		else
			editor.putInt(MAXDOCUMENTUPLOADSIZE, value);
		editor.commit();
	}
	
	public boolean getWorkOrderViewToOpenPopup() {
		// Defaults to false when nothing is stored.
		if(_workOrderViewToOpenPopup == null)
			_workOrderViewToOpenPopup = _application.getApplicationContext().getSharedPreferences(WORKORDERVIEWTOOPENPOPUP, Context.MODE_PRIVATE)
							.getBoolean(WORKORDERVIEWTOOPENPOPUP, false);
		
		return _workOrderViewToOpenPopup;
	}

	public void setWorkOrderViewToOpenPopup(Boolean value) {
		_workOrderViewToOpenPopup = value;
		SharedPreferences.Editor editor = _application.getApplicationContext().getSharedPreferences(WORKORDERVIEWTOOPENPOPUP, Context.MODE_PRIVATE).edit();
		// Null removes the entry, so the next fresh read returns false.
		if (value == null)
			editor.remove(WORKORDERVIEWTOOPENPOPUP);
		else
			editor.putBoolean(WORKORDERVIEWTOOPENPOPUP, value);
		editor.commit();
	}
	
	public String GetMapUserName() {
		return _secureMapUserName;
	}

	public String GetMapPassword() {
		return _secureMapPassword;
	}
	
	public void SetMapUserName(String value) {
		_secureMapUserName = value;
	}

	public void SetMapPassword(String value) {
		_secureMapPassword = value;
	}
	/**
	 * Returns the instance under key whose recorded class name matches blank's runtime class name.
	 * blank is used only for its class, and the cast is unchecked. Returns null when nothing is
	 * tracked, the key is unknown or no entry matches.
	 */
	public <TypeToReturn> TypeToReturn getClassTracking(String key, TypeToReturn blank){
		
		//Nothing tracked yet
		if(_classSpecificState == null) return null;
		
		//Does not contain any tracking data
		if(! _classSpecificState.containsKey(key)) return null;
		
		//Fetch data
		ArrayList<KeyValuePair<String,Object>> data = _classSpecificState.get(key);
		String className = blank.getClass().getName();
		for (KeyValuePair<String, Object> entry : data) {
	        if(entry.Key == className)
	        	return (TypeToReturn)entry.Value;
	    }
		
		//Does not contain tracking data specific to class
		return null;
	}
	
	/**
	 * An entry with a matching class name is overwritten in place; otherwise a new pair is
	 * appended to that key's list.
	 */
	public <TypeToTrack> void setClassTracking(String key, TypeToTrack instance){
		
		if(_classSpecificState == null){ _classSpecificState = new HashMap<String, ArrayList<KeyValuePair<String,Object>>>(); }
		
		//Fetch data
		String className = instance.getClass().getName();
		
		//If contains the key
		if(_classSpecificState.containsKey(key)){
			ArrayList<KeyValuePair<String,Object>> data = _classSpecificState.get(key);
			
			//Loop until we find the specific class update
			for (KeyValuePair<String, Object> entry : data) {
		        // Returning right after the replacement skips the append below.
		        if(entry.Key == className){
		        	entry.Value = instance;return;
		        }
		    }
			
			//Didn't break, so does not contain type - add
			data.add(new KeyValuePair<String,Object>(className,instance));
		}
		else{
			//Build whole structure
			ArrayList<KeyValuePair<String,Object>> data = new ArrayList<KeyValuePair<String,Object>>();
			// The first instance tracked under a key creates that key's list.
			data.add(new KeyValuePair<String,Object>(className,instance));
			_classSpecificState.put(key, data);
		}
	}
}
