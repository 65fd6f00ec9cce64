/*
 * Wraps a module business object as a bindable view model that lays unsaved edits over its stored
 * values. Reads check the pending change list first and then the wrapped object. Writes add or
 * update a pending entry and notify registered listeners. SaveSync applies the pending edits to a
 * deep copy and saves that copy, replacing the wrapped object on success. Refresh re-fetches the
 * object through its "View"/"Get" link, while JSONSerialize and getChanges work over the union of
 * stored and edited property names.
 */
package com.solrerix.tablet2.offline;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.solrerix.android.core.binding.AndroidViewModel;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.binding.DependencyList;
import com.solrerix.core.binding.IAsync;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.core.binding.ValueChangedListener;
import com.solrerix.core.business.IBusinessObjectModifier;
import com.solrerix.core.business.IJSONSelfSerialize;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.core.serialization.JSONDataProvider;
import com.solrerix.core.serialization.JSONSerializer;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.ActionLinkProvider;
import com.solrerix.rest.core.InvalidServerStateException;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.ModuleBusinessObjectProvider;
import com.solrerix.rest.core.PropertyChangedArgs;
import com.solrerix.rest.core.SaveResponse;
import com.solrerix.tablet2.repositories.dataobjects.PropertySet;
import com.solrerix.tablet2.services.LoggingService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class OnlineObjectController extends AndroidViewModel implements IAsync, IBusinessObjectModifier, IJSONSelfSerialize {

    public static final PropertyDef<ModuleBusinessObject> BusinessObjectProperty = new PropertyDef<>("BusinessObject");
    public ModuleBusinessObject getBusinessObject(){ return retrievePropertyValue(BusinessObjectProperty); };
    public void setBusinessObject(ModuleBusinessObject value) { storePropertyValue(BusinessObjectProperty, value); }

    /**
     * Pending edits, kept as one PropertySet per property name because setPropertyValue updates an
     * existing entry instead of adding a second one.
     */
    public static final PropertyDef<ArrayList<PropertySet>> CurrentChangesProperty = new PropertyDef<>("CurrentChanges", new ArrayList<>());
    public ArrayList<PropertySet> getCurrentChanges(){ return retrievePropertyValue(CurrentChangesProperty); };
    public void setCurrentChanges(ArrayList<PropertySet> value){ storePropertyValue(CurrentChangesProperty, value); }

    public static final PropertyDef<Boolean> HasEditsProperty = new PropertyDef<>("HasEdits");
    public DependencyList getHasEditsDependencies() { return new DependencyList(CurrentChangesProperty);}
    /**
     * True only when at least one pending edit exists; a null list counts as no edits.
     */
    public Boolean getHasEdits() {
    ArrayList<PropertySet> currentChanges = getCurrentChanges();
    return currentChanges != null && currentChanges.size() > 0;
}

    /**
     * The collaborators are field-injected, so they stay null until an injector has populated this
     * instance; transient keeps them out of Java serialization.
     */
    @Inject
    protected transient ActionLinkProvider _linkProvider;
    @Inject
    protected transient ModuleBusinessObjectProvider _boProvider;
    @Inject
    protected transient FeedbackService _feedback;
    @Inject
    protected transient LoggingService _logging;
    @Inject
    protected transient Injector _injector;


    //region CONSTRUCTOR
    public OnlineObjectController(ModuleBusinessObject businessObject)
    {
        this.setBusinessObject(businessObject);
    }
    //endregion

    //region PUBLIC METHODS
    private transient ArrayList<ValueChangedListener> _listeners;
    /**
     * The list is created on the first registration; RaiseChanged calls listeners in registration
     * order, and a listener added twice is called twice.
     */
    public void addPropertySetHandler(ValueChangedListener listener)
    {
        if (_listeners == null)
            _listeners = new ArrayList<>();

        _listeners.add(listener);
    }

    @Override
    public boolean getCanEdit(){
        // Requires a business object to be set, unlike getPropertyValue, which returns null when
        // none is set.
        return this.getBusinessObject().getCanEdit();
    }

    @Override
    public Boolean getIsAdd(){ return this.getBusinessObject().getIsNew(); }

    @Override
    public String getPropertyValue( String propertyName )
    {
        // A pending edit shadows the stored value: if the object holds Name="A" and an edit sets
        // Name="B", this returns "B", and a pending null value also hides the stored one.
        PropertySet prop = Linq.FirstOrNull( this.getCurrentChanges(), ps -> ps.Property.equals(propertyName) );
        if( prop != null )
            return prop.Value;

        ModuleBusinessObject bo = this.getBusinessObject();
        if ( bo == null)
            return null;

        return bo.getPropertyValue(propertyName);
    }

    @Override
    public void setPropertyValue( String propertyName, String value ) {
        setPropertyValue(propertyName, value, true);
    }

    public void setPropertyValue( String propertyName, String value, boolean shouldValidate ) {
        setPropertyValue(propertyName, value, shouldValidate, true);
    }
    /**
     * Returns early, with no new entry and no notification, when valuesAreDifferent finds no
     * difference from the effective value returned by getPropertyValue.
     */
    public void setPropertyValue(String propertyName, String value, boolean shouldValidate, boolean raiseChange) {
        if( !valuesAreDifferent( this.getPropertyValue(propertyName), value ) )
            return;

        PropertySet prop = Linq.FirstOrNull( this.getCurrentChanges(), ps -> ps.Property.equals(propertyName) );
        if( prop != null )
        {
            prop.Value = value;
            if( raiseChange )
                RaiseChanged(propertyName, value);
        }
        else
        {
            prop = new PropertySet();
            prop.Property = propertyName;
            prop.Value = value;

            // The list is changed in place; the CurrentChanges property itself is not reassigned.
            this.getCurrentChanges().add( prop );
            if( raiseChange )
                RaiseChanged(propertyName, value);
        }
    }

    @Override
    public void loadPropertyValue(String propertyName, String value) {
        // Records the value as a pending edit, so HasEdits becomes true, but does not notify
        // listeners.
        setPropertyValue(propertyName, value, true, false);
    }
    private void RaiseChanged(String name, String value) {
        if(_listeners != null){
            for (ValueChangedListener l : _listeners) {
                l.changed(name, value);
            }
        }
    }

    public RESTCallResult<SaveResponse> SaveSync() throws NoNetworkException, InvalidServerStateException, IOException, ClassNotFoundException {
        // The edits are applied to a copy, so a failed or throwing save leaves the wrapped object
        // unchanged.
        ModuleBusinessObject bo = HelperMethods.deepCopy(this.getBusinessObject());

        for( PropertySet ps : this.getCurrentChanges() )
            bo.setPropertyValue(ps.Property, ps.Value);

        try
        {
            RESTCallResult<SaveResponse> res = bo.Save(_injector);
            // The returned object replaces the wrapped one, but the pending change list is kept,
            // so those edits still overlay the new values.
            if(res.isSuccess())
                this.setBusinessObject(res.Content.Object );

            return res;
        }
        catch(Exception e){
            // Any exception from Save, including unchecked ones, is logged and rethrown as
            // InvalidServerStateException.
            _logging.Log("Failed Save", "Failed to save ModuleBusinessObject.", e);
            throw new InvalidServerStateException("Failed to save ModuleBusinessObject.");
        }
    }

    @Override
    public String JSONSerialize()
    {
        JSONDataProvider dp = new JSONDataProvider() {
            @Override
            public ArrayList<String> getElementsToSerialize() {
                ArrayList<String> elems = new ArrayList<>(getProperties());
                for (String key : getBusinessObject().getComplexValues().keySet())
                    elems.add(key);

                return elems;
            }

            @Override
            public Object getValueForElement(String elementName) {
                // A complex value wins over a string property with the same name and is returned
                // without date or time conversion.
                HashMap<String, Object> complexValues = getBusinessObject().getComplexValues();
                for (String c : complexValues.keySet()) {
                    if ( c.equals(elementName))
                        return complexValues.get(c);
                }

                String str = getPropertyValue(elementName);
                String cstr = null;
                // A value ending in "Z" whose element name contains TIME (case-insensitive), such
                // as "StartTime", goes through time conversion; TIME is checked before DATE, so
                // "DateTime" also uses time conversion, and a null conversion result falls back to
                // the raw string.
                if(str !=null && str.endsWith("Z") && elementName.toUpperCase().contains("TIME")) {
                    cstr = HelperMethods.ConvertLocalTimeToUTCTime(str, elementName);
                }else if (str !=null && str.endsWith("Z") && elementName.toUpperCase().contains("DATE")) {
                    cstr = HelperMethods.ConvertLocalDateToUTCDate(str, elementName);
                }
                return (cstr==null)?str:cstr;
            }

            @Override
            public String getRootNode() {
                return "";
            }

            @Override
            public boolean shouldSort() { return false; }
        };

        JSONSerializer ser = new JSONSerializer();
        return ser.Serialize(dp);
    }
    //endregion
    @Override
    protected boolean disableTokenChecking() {
        return false;
    }


    public ArrayList<String> getPropertiesThatAreDynamicallyReadonly(){
        // Reads a comma-separated list, so "A,B" gives [A, B] and a null or empty value gives an
        // empty list; parts are not trimmed, so "A, B" gives "A" and " B".
        String readonlyPropertiesString = getPropertyValue("PropertiesThatAreDynamicallyReadonly");
        ArrayList<String> readonlyPropertiesArray = new ArrayList<>();
        if(readonlyPropertiesString != null && !TextUtils.isEmpty(readonlyPropertiesString))
            Collections.addAll(readonlyPropertiesArray, readonlyPropertiesString.split(","));
        return readonlyPropertiesArray;
    }

    /**
     * Compares a fetched object against the effective values here and also replaces the wrapped
     * object's complex values with those of the result. A name known here and present in the
     * result is reported when the values differ, for example pending Name="B" against a result
     * with Name="A" reports Name=A. Names found only in the result are always reported. Names
     * missing from the result are never reported.
     */
    public ArrayList<PropertyChangedArgs> getChanges(ModuleBusinessObject result){
        ArrayList<PropertyChangedArgs> changes = new ArrayList<>();
        Set<String> properties = getProperties();
        HashMap<String, String> values = result.getPropertyValues();
        getBusinessObject().setComplexValues(result.getComplexValues()); // save complex value for JSONification
        for(String p : properties){
           if(values.containsKey(p)){
               if(!HelperMethods.isEqual(getPropertyValue(p), values.get(p))){
                    PropertyChangedArgs change = new PropertyChangedArgs();
                    change.NewValue = values.get(p);
                    change.Property = p;
                    changes.add(change);
               }
           }

        }
        for(String p : values.keySet()){
            if(!properties.contains(p)){
                PropertyChangedArgs change = new PropertyChangedArgs();
                change.NewValue = values.get(p);
                change.Property = p;
                changes.add(change);
            }
        }

        return changes;
    }

    public Set<String> getProperties(){
        // Builds a new set from the stored property names plus the names of pending edits, so
        // callers can change it without affecting the object.
        Set<String> properties = new HashSet<>(getBusinessObject().getPropertyValues().keySet());
        for (PropertySet ps : getCurrentChanges()){
            if(properties.contains(ps.Property))
                continue;
            properties.add(ps.Property);
        }
        return properties;
    }

    /**
     * Fetches the links for the object's data URL and takes the first non-child, non-document link
     * named "View" with operation "Get" (case-insensitive). It then loads the object from that
     * link's URL. A failed link call, a missing link or a failed load throws an unchecked
     * RuntimeException, and pending edits are left unchanged.
     */
    public void Refresh() throws NoNetworkException {
        ModuleBusinessObject bo = getBusinessObject();
        RESTCallResult links = _linkProvider.GetFor( bo.getDataURL() );
        if( links.isSuccess() == false )
            throw new RuntimeException();

        ActionLink refresh =
            Linq.FirstOrNull( (Iterable<ActionLink>) links.Content, l ->
                !l.IsChild
                && !l.Document
                && l.Name.equalsIgnoreCase("View")
                && l.Operation.equalsIgnoreCase("Get")
            );

        if( refresh == null )
            throw new RuntimeException();

            RESTCallResult<ModuleBusinessObject> data = _boProvider.GetByURL( refresh.Url );
            if( !data.isSuccess() )
                throw new RuntimeException();

        if (data.Content != null) {
            // Carries the current object's conflict resolutions onto the reloaded object so they
            // survive the refresh; a null result leaves the current object in place.
            data.Content.setConflictResolutions(bo.getConflictResolutions());
            setBusinessObject(data.Content);
        }
    }

    @Override
    public void cancelAsynchronousOperations() {
    }




}
