/*
 * Holds one server record as a map of named string property values plus a map of complex values,
 * and drives that record's round trips with the server. Loading records whether each value was
 * first bound as null or empty, and later edits keep that distinction and notify registered change
 * handlers. Save, delete and refresh each find their target URL by fetching the record's action
 * links from its DataUrl through an injected ActionLinkProvider. They then run a RESTRequest
 * through the injected RequestExecutor with a translator constructed with this instance. A record
 * is new when its AutoNumber is zero or negative, which chooses Add over Edit links and Add over
 * Update requests.
 */
package com.solrerix.rest.core;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;
import com.solrerix.core.ConversionHelper;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.business.IBusinessObjectModifier;
import com.solrerix.core.business.IJSONSelfSerialize;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.core.serialization.JSONDataProvider;
import com.solrerix.core.serialization.JSONSerializer;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.NoContentResponseTranslator;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModuleBusinessObject implements Serializable, IJSONSelfSerialize, IBusinessObjectModifier {

    //region Fields
    private static final long serialVersionUID = 1L;

    /**
     * Simple properties keyed by name. getProperty inserts an empty PropertyValue on first access,
     * so reads of unknown names also grow this map.
     */
    private HashMap<String, PropertyValue> values = new HashMap<>();
    /**
     * Values serialized as they are by JSONSerialize. A key here wins over the same key in values
     * when its value is looked up.
     */
    private HashMap<String, Object> complexValues = new HashMap<>();
    /**
     * Transient, so it is null after Java deserialization. Always read it through
     * getValueChangedHandlers, which recreates it.
     */
    private transient ArrayList<ValueChangedHandler> _valueChangedHandlers;
    /**
     * Maps a property name to the chosen resolution. SendToServer sends these as name:value pairs
     * in a request header and empties the map after a successful send.
     */
    private HashMap<String, String> _resolvedConflicts = new HashMap<>();


    //endregion

    //region Constructor

    public ModuleBusinessObject() {
    }

    public ModuleBusinessObject(HashMap<String, PropertyValue> properties) {
        // The caller's map is stored as the field itself, so later changes on either side are
        // shared.
        values = properties;
    }

    public ModuleBusinessObject(HashMap<String, PropertyValue> properties, HashMap<String, Object> complexPropertieValues) {
        values = properties;
        complexValues = complexPropertieValues;
    }

    //endregion

    private ArrayList<ValueChangedHandler> getValueChangedHandlers() {
        // Lazy creation also covers instances restored by deserialization, where the transient
        // list comes back null.
        if (_valueChangedHandlers == null)
            _valueChangedHandlers = new ArrayList<>();

        return _valueChangedHandlers;
    }

    public boolean hasDocuments() {
        // A missing property counts as false. parseBoolean is true only for "true" in any case, so
        // any other text is false.
        String result = getPropertyValue("DocumentAvailable");
        if (result == null)
            return false;

        return Boolean.parseBoolean(result);
    }

    public byte[] getPropertyValuesAsBlob() throws IOException {
        return HelperMethods.ConvertToBlob(values, true);
    }

    public void setPropertyValue(String property, String value) {
        PropertyValue v = getProperty(property);

        v.getIsStateProperty();

        // When isEqual reports the same value, the method returns before storing anything or
        // notifying handlers.
        if (HelperMethods.isEqual(v.Value, value))
            return;

        // A property first loaded as null stays null when set to empty text: loaded null, then set
        // "", leaves Value null. This path returns without notifying handlers.
        if (v.WasOriginalBoundAsNull && value != null && TextUtils.isEmpty(value)) {
            v.Value = null;
            return;
        }

        // Likewise, a property first loaded as empty turns a later null back into "", also without
        // notifying handlers.
        if (v.WasOriginalBoundAsEmpty && value == null) {
            v.Value = "";
            return;
        }

        v.Value = value;

        // Only a stored change reaches here. Each handler receives the property name and the new
        // value, and null entries in the list are skipped.
        if (getValueChangedHandlers().size() > 0) {
            PropertyChangedArgs args = new PropertyChangedArgs();
            args.NewValue = value;
            args.Property = property;

            for (ValueChangedHandler handler : getValueChangedHandlers()) {
                if (handler == null)
                    continue;

                handler.OnValueChanged(args);
            }
        }
    }


    private PropertyValue getProperty(String property) {
        // A null or empty name throws InvalidParameterException here, whereas getPropertyValue
        // returns null for it instead.
        if (property == null || TextUtils.isEmpty(property))
            throw new InvalidParameterException("Property required.");

        PropertyValue p = values.get(property);

        // A missing entry is created and put into values, so the caller always gets a
        // PropertyValue that is live in the map.
        if (p == null) {
            p = new PropertyValue();
            values.put(property, p);
        }

        return p;
    }

    public void loadPropertyValue(String property, String value) {
        // Unlike setPropertyValue, this records how the value was first bound and never notifies
        // handlers. The flags are only ever set, so a later load of real text keeps an earlier
        // null or empty flag.
        PropertyValue v = getProperty(property);
        if (value == null)
            v.WasOriginalBoundAsNull = true;
        else if (TextUtils.isEmpty(value))
            v.WasOriginalBoundAsEmpty = true;

        v.Value = value;
    }

    public String getPropertyValue(String property) {
        if (property == null || TextUtils.isEmpty(property))
            return null;

        // Any non-empty name creates an entry if it is missing, and the new entry reads null.
        return getProperty(property).Value;
    }

    public Date getLastModByDateAndTime() {
        Date date = (Date) ConversionHelper.CovertValueToType(getPropertyValue("LastModifiedDate"), Date.class);
        Date time = (Date) ConversionHelper.CovertValueToType(getPropertyValue("LastModifiedTime"), Date.class);
        // Both properties must convert to a Date. The result takes year, month and day from
        // LastModifiedDate, and hours, minutes and seconds from LastModifiedTime.
        java.util.Date lastModBy = new java.util.Date(date.getYear(), date.getMonth(), date.getDate(), time.getHours(), time.getMinutes(), time.getSeconds());
        return lastModBy;
    }

    public int getAutoNumber() {
        String an = getPropertyValue("AutoNumber");
        // A missing AutoNumber throws RuntimeException. Non-numeric text throws
        // NumberFormatException from parseInt, so getIsNew and everything built on it can throw
        // too.
        if (an == null) {
            throw new RuntimeException("AutoNumber null");
        }

        return Integer.parseInt(an);
    }

    public String getUserFriendlyUniqueValue() {
        return getPropertyValue("UserFriendlyUniqueValue");
    }

    public HashMap<String, String> getPropertyValues() {
        HashMap<String, String> pValues = new HashMap<String, String>();

        Iterator<Map.Entry<String, PropertyValue>> it = values.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, PropertyValue> entry = it.next();
            // A null PropertyValue entry maps to a null string rather than being skipped, so the
            // key set matches values.
            if (entry.getValue() != null)
                pValues.put(entry.getKey(), entry.getValue().Value);
            else
                pValues.put(entry.getKey(), null);
        }

        return pValues;
    }


    public HashMap<String, Object> getComplexValues() {
        return complexValues;
    }

    public void setComplexValues(HashMap<String, Object> complexPropertyValues) {
        complexValues = complexPropertyValues;
    }

    public int getCountOfProperties() {
        // Counts every entry in values, including entries created by reads of absent names.
        return values.size();
    }

    public Boolean getCanDelete() {
        String v = getPropertyValue("ObjectCanBeDeleted");
        // Returns null when the flag is absent, whereas getCanEdit throws in that case.
        if (v == null)
            return null;

        return Boolean.parseBoolean(v);
    }

    public boolean getCanEdit() {
        // New records are editable without consulting the server's ObjectCanBeEdited flag.
        if (getIsNew())
            return true;

        String v = getPropertyValue("ObjectCanBeEdited");
        if (v == null) {
            throw new IllegalStateException("Object doesn't contain expected property 'ObjectCanBeEdited'.");
        }

        return Boolean.parseBoolean(v);
    }

    public Boolean getIsAdd() {
        throw new RuntimeException("Not Implemented");
    }

    public String getDataURL() {
        String url = getPropertyValue("DataUrl");

        // DataUrl is required because getActionLinks fetches the link list from it.
        if (url == null) {
            throw new IllegalStateException("Object doesn't contain expected property 'DataUrl'.");
        }

        return url;
    }


    public void addValueChangedHandler(ValueChangedHandler changingHandler) {
        //Don't allow the same handler to be added multiple times
        if (getValueChangedHandlers().contains(changingHandler))
            return;

        getValueChangedHandlers().add(changingHandler);
    }

    public boolean getIsNew() {
        // Zero or negative means the record is not yet stored: "-1" is new, "42" is not.
        return getAutoNumber() <= 0;
    }

    public RESTCallResult DeleteSelf(Injector dI) throws NoNetworkException {
        // Only stored records can be deleted. Its URL comes from the "Delete" action link, which
        // may be null if the server offers no such link.
        if (getIsNew())
            throw new RuntimeException("Object is new, and does not need to be deleted.");

        RESTRequest req = new RESTRequest();
        req.RequestType = RESTRequest.Type.Delete;
        req.URL = getActionURL(dI, "Delete");

        IJSONConverterProvider jc = dI.getInstance(IJSONConverterProvider.class);
        RequestExecutor executor = dI.getInstance(RequestExecutor.class);
        return executor.Execute(req, new NoContentResponseTranslator(jc));
    }

    public String getActionURL(Injector diService, String actionName) throws NoNetworkException {
        // "Save" becomes the link the server actually offers: "Add" for new records and "Edit"
        // otherwise. Any other action name is looked up as given.
        if (actionName.equals("Save")) {
            if (getIsNew()) {
                actionName = "Add";
            } else {
                actionName = "Edit";
            }
        }
        ArrayList<ActionLink> actionLinks = getActionLinks(diService);

        if (actionLinks == null) {
            throw new RuntimeException("Action links null. Attempted to fetch for '" + actionName + "'.");
        }

        final String name = actionName;
        // Takes the first link whose Name equals the action. No match returns null, which Save
        // turns into InvalidServerStateException.
        ActionLink l = Linq.FirstOrNull(actionLinks, x -> x.Name.equals(name));
        if (l == null)
            return null;

        return l.Url;
    }

    private ArrayList<ActionLink> getActionLinks(Injector diService) throws NoNetworkException {
        // Resolves the provider and runs GetFor on every call, and casts its Content to a list of
        // ActionLink.
        return (ArrayList<ActionLink>) (diService.getInstance(ActionLinkProvider.class).GetFor(this.getDataURL())).Content;
    }

    public RESTCallResult<SaveResponse> Save(Injector diService) throws InvalidServerStateException {
        // Editability is checked first, so a stored record without ObjectCanBeEdited throws
        // IllegalStateException before any link lookup.
        if (!getCanEdit())
            throw new InvalidServerStateException("This record is not available for editing.");

        String target = getActionURL(diService, "Save");
        if (target == null)
            throw new InvalidServerStateException("The action you attempted cannot be performed at this time. Please check permissions or the editability of this data on the server.");

        return PushToServer(diService, target);
    }

    public RESTCallResult<ModuleBusinessObject> SynchronizeObjectWithServer(Injector diService) throws NoNetworkException {
        // Refreshes from the "View" link. A null link makes PullFromServer throw RuntimeException.
        return PullFromServer(diService, getActionURL(diService, "View"));
    }

    private RESTCallResult<ModuleBusinessObject> PullFromServer(Injector diService, String URL) throws NoNetworkException {
        if (URL == null)
            throw new RuntimeException("Required Parameter not Provided: URL");

        RESTRequest req = new RESTRequest();
        req.URL = URL;
        req.RequestType = RESTRequest.Type.Get;

        IJSONConverterProvider jc = diService.getInstance(IJSONConverterProvider.class);
        RequestExecutor executor = diService.getInstance(RequestExecutor.class);
        return executor.Execute(req, new ModuleBusinessObjectJSONTranslator(jc, this));
    }

    private RESTCallResult<SaveResponse> PushToServer(Injector diService, String URL) throws NoNetworkException {
        // New records go out as Add and stored ones as Update, matching the Add or Edit link
        // chosen in getActionURL.
        if (getIsNew())
            return SendToServer(diService, URL, RESTRequest.Type.Add);

        return SendToServer(diService, URL, RESTRequest.Type.Update);
    }

    public String JSONSerialize() throws NoNetworkException {
        // The output lists every key of values, then every key of complexValues, unsorted and with
        // an empty root node. A key found in both maps is listed twice, and both entries take the
        // complex value.
        JSONSerializer s = new JSONSerializer();
        return s.Serialize(new JSONDataProvider() {

            @Override
            public ArrayList<String> getElementsToSerialize() {

                ArrayList<String> elements = new ArrayList<>(values.keySet());
                Set<String> complexValuesKeys = complexValues.keySet();
                Iterator<String> complexValuesIterator = complexValuesKeys.iterator();
                while (complexValuesIterator.hasNext()) {
                    String next = complexValuesIterator.next();
                    elements.add(next);
                }
                return elements;
            }

            @Override
            public Object getValueForElement(String key) {
                ObjectMapper objectMapper = new ObjectMapper();
                Set<String> complexValuesKeys = complexValues.keySet();
                Iterator<String> iterator = complexValuesKeys.iterator();

                while (iterator.hasNext()) {
                    String next = iterator.next();
                    if (next.equals(key)) {
                        return complexValues.get(next);
                    }
                }
                String value = getPropertyValue(key);
                String convertedDateTimeValue = null;
                // A value ending in Z is converted when its key contains TIME, which is checked
                // first, or else DATE, in any case. For example, StartDateTime takes the time
                // branch. A null conversion result falls back to the raw string.
                if (value != null && value.endsWith("Z") && key.toUpperCase().contains("TIME")) {
                    convertedDateTimeValue = HelperMethods.ConvertLocalTimeToUTCTime(value, key);
                } else if (value != null && value.endsWith("Z") && key.toUpperCase().contains("DATE")) {
                    convertedDateTimeValue = HelperMethods.ConvertLocalDateToUTCDate(value, key);
                }
                return convertedDateTimeValue == null ? value : convertedDateTimeValue;
            }

            @Override
            public boolean shouldSort() {
                return false;
            }

            @Override
            public String getRootNode() {
                return "";
            }
        });
    }

    private RESTCallResult<SaveResponse> SendToServer(Injector diService, String URL, RESTRequest.Type requestType) throws NoNetworkException {
        if (URL == null) throw new RuntimeException("Required Parameter not Provided: URL");

        RESTRequest req = new RESTRequest();
        req.URL = URL;
        req.RequestType = requestType;

        // Only Update requests allow null overwrites. Any non-Get request carries the serialized
        // object as its body.
        if (req.RequestType == RESTRequest.Type.Update)
            req.AllowNullOverwrites = true;
        if (req.RequestType != RESTRequest.Type.Get)
            req.JSONBody = JSONSerialize();

        IJSONConverterProvider jc = diService.getInstance(IJSONConverterProvider.class);

        if (_resolvedConflicts.size() > 0) {
            String commaDel = "";
            // Pairs are joined in key-set order with no trailing comma. For example, {A=1, B=2}
            // becomes "A:1,B:2".
            ArrayList<String> keys = Linq.ToArrayList(_resolvedConflicts.keySet());
            for (int i = 0; i < keys.size(); i++) {
                commaDel += keys.get(i) + ":" + _resolvedConflicts.get(keys.get(i));
                if (i != keys.size() - 1) {
                    commaDel += ",";
                }
            }
            req.AddHeader("LUCITYCONFLICT", commaDel);
        }

        // Every non-Get request also carries the fixed header value "0".
        if (req.RequestType != RESTRequest.Type.Get)
            req.AddHeader("SolrerixSF", "0");

        RESTCallResult<SaveResponse> result = diService.getInstance(RequestExecutor.class).Execute(req, new SaveResponseTranslator(jc, this));

        // Resolutions stay in place after a failed send, so the next save sends them again.
        if (result.isSuccess())
            _resolvedConflicts.clear();

        return result;
    }

    public String GetPathToObject(Injector diService) throws NoNetworkException {
        return getActionURL(diService, "View");
    }

    //region Conflict Management
    public HashMap<String, String> getConflictResolutions() {
        // Returns the live map, so changes the caller makes are sent with the next save.
        return _resolvedConflicts;
    }

    public void setConflictResolutions(HashMap<String, String> conflictResolutions) {
        // Must not be null, because SendToServer calls size() on it.
        _resolvedConflicts = conflictResolutions;
    }

    public void putConflictResolution(String resolution, String value) {
        _resolvedConflicts.put(resolution, value);
    }

    public interface ValueChangedHandler extends Serializable {
        void OnValueChanged(PropertyChangedArgs changingHandler);
    }

    //endregion
}
