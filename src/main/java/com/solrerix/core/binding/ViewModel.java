/*
 * Gives subclasses observable properties whose values live in two concurrent maps keyed by
 * property name, one serialized and one rebuilt empty after deserialization. Init runs from the
 * constructor and again after readObject; it scans public static PropertyDef fields, caches their
 * public get and set methods, and wires any get<Name>Dependencies lists as listeners.
 * storePropertyValue swaps the stored value, hooks IRaiseChanged values and calls
 * raisePropertyChanged, which reads the value back through the cached getter and hands it to a
 * snapshot of the listeners. The await methods build one-shot listeners on that same path.
 */
package com.solrerix.core.binding;

import com.solrerix.core.HelperMethods;
import com.solrerix.core.IAction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base class for bound objects.  Allows properties to natively raise events for inter-object data binding.
 * Detects class properties of type PropertyDef and creates a method cache for them.  To bind to them one should 
 * add a listener for the property via addPropertyChangedHandler. And retrieve the value of it via runPropertyGetter.
 * Listeners can be added or removed at any time.
 * 
 * In order to handle situations where a change in one of more other properties' values should cause recalculation
 * of a property's value and consequently the results of raising the property change, a Dependency can be created.
 * To add one, simply declare a method named get<propertyName>Dependencies that returns a DependencyList with 
 * those properties having to change as parameters.
 */
public abstract class ViewModel implements Serializable 
{ 
	/**
	 * Keyed by PropertyDef.Name, so two PropertyDef instances with the same name share one value
	 * while their listeners and accessors stay separate, since PropertyDef keeps Object identity.
	 */
	private final ConcurrentHashMap<String, Serializable> _propertyValues = new ConcurrentHashMap<String, Serializable>(16, 0.9f, 1);
	private transient HashMap<PropertyDef, ArrayList<PropertyChangedListener>> _listeners; //Not serialized, recreated by Init.
	/**
	 * Filled lazily by getMethodByName; being transient, it is null after deserialization and
	 * refilled on first use.
	 */
	private transient Method[] _methods;
	private transient HashMap<PropertyDef, Method> _valueGetters;
	private transient HashMap<PropertyDef, Method> _valueSetters;
	private transient ConcurrentHashMap<String, Serializable> _transientPropertyValues; //Not serialized, recreated by Init.
	
	/**
	 * Rebuilds every transient structure and rescans the class; on a deserialized object no
	 * earlier listeners or transient values survive.
	 */
	protected void Init()
	{
		_listeners = new HashMap<PropertyDef, ArrayList<PropertyChangedListener>>();
		_valueGetters = new HashMap<PropertyDef, Method>();
		_valueSetters = new HashMap<PropertyDef, Method>();
		_transientPropertyValues = new ConcurrentHashMap<String, Serializable>(16, 0.9f, 1);
		
		processProperties();
	}
		
	/**
	 * Init runs here, before subclass field initializers and constructor bodies, so dependency
	 * methods invoked by processProperties see subclass instance fields still unset.
	 */
	public ViewModel()
	{
		Init();
	}
	
	/**
	 * defaultReadObject restores only _propertyValues; Init must follow so the transient maps
	 * exist before any accessor is used.
	 */
	private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException
	{
		inputStream.defaultReadObject(); 
		Init();
	}
	
	/**
	 * There is no duplicate check: adding the same listener twice makes it fire twice per change.
	 */
	public <T extends Serializable> void addPropertyChangedHandler(PropertyDef<T> property, PropertyChangedListener<T> listener)
	{
		if (!_listeners.containsKey(property))
			_listeners.put(property, new ArrayList<PropertyChangedListener>());
		_listeners.get(property).add(listener);
	}
	
	/**
	 * Removes one matching occurrence; for an unknown property an empty list is created.
	 */
	public <T extends Serializable> void removePropertyChangedHandler(PropertyDef<T> property, PropertyChangedListener<T> listener)
	{
		if (!_listeners.containsKey(property))
			_listeners.put(property, new ArrayList<PropertyChangedListener>());
		ArrayList<PropertyChangedListener> listeners = _listeners.get(property);
		if (listeners.contains(listener))
			listeners.remove(listener);
	}
	
	/**
	 * Returns before calling the getter when the property never had a listener. Iterating a copy
	 * lets a listener remove itself, as the await helpers do, without disturbing the loop.
	 */
	public <T extends Serializable> void raisePropertyChanged(PropertyDef<T> property)
	{
		if (!_listeners.containsKey(property))
			return;
		
		T newValue = runPropertyGetter(property);
		
		for(PropertyChangedListener<T> listener:new ArrayList<PropertyChangedListener>(_listeners.get(property)))
		{
			listener.boundValueChanged(property, newValue);
		}
	}
	@SuppressWarnings("unchecked")
	public <T extends Serializable> T runPropertyGetter(PropertyDef<T> prop) {
		try {
			// Any failure, including a getter exception as InvocationTargetException or the
			// missing-getter case, reaches the caller wrapped in a RuntimeException.
			if(_valueGetters.get(prop) == null)
				throw new RuntimeException("Missing property Getter for property: " + prop.Name);
			
			return (T)(_valueGetters.get(prop).invoke(this));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public <T extends Serializable> String getValueAsString(PropertyDef<T> prop) {
		T propertyValue = runPropertyGetter(prop);
		return propertyValue == null? null: propertyValue.toString();
	}
	
	public <T extends Serializable> void runPropertySetter(PropertyDef<T> prop, T value) {
		try {
			// With no cached setter the null lookup fails inside the try and surfaces as a
			// RuntimeException; propertyHasSetter tells callers in advance.
			_valueSetters.get(prop).invoke(this, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private void processProperties() {
		// getFields lists public fields, inherited ones included; only static PropertyDef fields
		// count as properties and are read with a null receiver.
		for (Field field : getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers())
					&& PropertyDef.class.isAssignableFrom(field.getType())) {
				try {
					PropertyDef<?> propertyDef = (PropertyDef<?>) field.get(null);
					loadGetter(propertyDef);
					loadSetter(propertyDef);
					
					checkForDependencies(propertyDef);

				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}
	@SuppressWarnings("unchecked")
	private void checkForDependencies(final PropertyDef<?> propertyDef) {
		Method getDependants;
		try {
			// getMethod throws NoSuchMethodException when there is no public no-argument
			// get<Name>Dependencies, which the catch below treats as no dependencies. Example: if
			// getFullNameDependencies returns DependencyList(FirstName, LastName), each raise of
			// FirstName or LastName re-raises FullName with its freshly read value.
			getDependants = getClass().getMethod("get" + propertyDef.Name + "Dependencies");
			if (getDependants != null) {
				DependencyList dependencyList = (DependencyList) getDependants.invoke(this);
				for (PropertyDef<?> dependant : dependencyList) {
					@SuppressWarnings("rawtypes")
					PropertyChangedListener listener = new PropertyChangedListener() {
	
						@Override
						public void boundValueChanged(PropertyDef property, Serializable newValue) {
							ViewModel.this.raisePropertyChanged(propertyDef);
						}
					};
					addPropertyChangedHandler(dependant, listener);
				}
			}
		} catch (NoSuchMethodException e) {
			// Method doesn't exist. This is optional.
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private void loadGetter(PropertyDef<?> propertyDef) {
		try {
			// Needs a public no-argument get<Name>; without one construction fails with a
			// RuntimeException.
			_valueGetters.put(propertyDef, getClass().getMethod("get" + propertyDef.Name));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private Method getMethodByName(String methodName) {
		if (_methods == null) {
			_methods = (getClass()).getMethods();
		}
		// Returns the first name match; for overloaded set methods the choice follows getMethods
		// order, which the platform leaves unspecified.
		for (int i = 0; i < _methods.length; i++) {
			if (_methods[i].getName().equals(methodName)) {
				return _methods[i];
			}
		}
		return null;
	}
	
	private void loadSetter(PropertyDef<?> propertyDef) {
		// A missing setter is allowed; the property then has no entry in _valueSetters.
		Method setter = getMethodByName("set" + propertyDef.Name);
		if(setter != null) {
			_valueSetters.put(propertyDef, setter);
		}
	}
	
	public boolean propertyHasSetter(PropertyDef propertyDef) {
		return _valueSetters.containsKey(propertyDef);		
	}
	
	public <T extends Serializable> void storePropertyValue(final PropertyDef<T> property, T value)
	{
		// Reading the old value may first store a copy of the default, so the comparison is
		// against the default when nothing was stored. Equal values cause no store and no event.
		final T oldValue = retrievePropertyValue(property);
		
		if (valuesAreDifferent(oldValue, value))
		{
			// The replaced value loses every change handler, including any added elsewhere, so its
			// edits no longer raise this property.
			if (oldValue != null)
				ClearOnChangedIfAble(oldValue);
			
			ConcurrentHashMap map = GetHashForProperty(property);
			// Null removes the entry, so a later retrievePropertyValue stores and returns a new
			// default; for example, with default 5, storing null and then retrieving yields 5
			// again.
			if (value == null) {
				if (map.containsKey(property.Name))
					map.remove(property.Name);
			}
			else {
				map.put(property.Name, value);
				
				// A list-like value re-raises this property on each of its own modifications.
				if (value instanceof IRaiseChanged)
					((IRaiseChanged)value).addOnChanged(new IAction() { @Override public void Do() { ViewModel.this.raisePropertyChanged(property); } });
			}
			
			// Raised after the map update, so a getter reading the map sees the new value.
			raisePropertyChanged(property);
		}
	}
	
	private void ClearOnChangedIfAble(Object value)
	{
		if (value instanceof IRaiseChanged)
			((IRaiseChanged)value).clearAllChangeHandlers();
			
	}
	
	public <T extends Serializable> T retrievePropertyValue(PropertyDef<T> property)
	{
		if (property.Name == null)
			throw new NullPointerException("Property for " + this.getClass().getName() + " does not have a name.");
		
		ConcurrentHashMap map = GetHashForProperty(property);
		
		if (!map.containsKey(property.Name))
		{
			// A null default is returned without storing anything.
			if (property.DefaultValue == null)
				return null;
			
			T v;
			try
			{
				v = (T)HelperMethods.deepCopy(property.DefaultValue);
			} catch(Exception e) { throw new RuntimeException(e); }
			// The default passes through HelperMethods.deepCopy; putIfAbsent means a value stored
			// by another thread in the meantime wins and is the one returned.
			map.putIfAbsent(property.Name, v);
		}
		return (T)map.get(property.Name);
	}
	
	public <T> boolean valuesAreDifferent(T oldValue, T newValue)
	{
		return !HelperMethods.isEqual(oldValue, newValue);
	}
	
	public <T extends Serializable> void awaitValueThen(final PropertyDef<T> prop, final IAction execute)
	{
		if (execute == null) return;
		
		// Runs at once when the getter already gives non-null; otherwise a one-shot listener waits
		// for the first non-null raised value, runs the action, then removes itself.
		if(runPropertyGetter(prop) == null) {
			addPropertyChangedHandler(prop, new PropertyChangedListener<T>() {
				@Override public void boundValueChanged(PropertyDef<T> property, T newValue) { 
					if (newValue == null) return;
					 
					execute.Do(); 
					
					removePropertyChangedHandler(prop, this); 
				}
			});
		} else
			execute.Do();
	}
	
	public <T extends Serializable> void awaitSpecificValueThen(final PropertyDef<T> prop, final T value, final IAction execute)
	{
		if (execute == null) return;
		
		// Same pattern as awaitValueThen, but the listener matches the given value through
		// HelperMethods.isEqual instead of any non-null value.
		if (valuesAreDifferent(value, runPropertyGetter(prop))) {
			addPropertyChangedHandler(prop, new PropertyChangedListener<T>() {
				@Override public void boundValueChanged(PropertyDef<T> property, T newValue) { 
					if (valuesAreDifferent(value, newValue)) return;
					 
					execute.Do(); 
					
					removePropertyChangedHandler(prop, this); 
				}
			});
		} else
			execute.Do();
	}
	
	/**
	 * The returned awaiter does nothing until Then is called with an action.
	 */
	public PropertyAwaiter awaitValuesFor(PropertyDef... properties) {
		return new PropertyAwaiter(this, properties);
	}
	
	@SuppressWarnings("rawtypes")
	private ConcurrentHashMap GetHashForProperty(PropertyDef property)
	{
		// TransientPropertyDef values go to the map that is not serialized.
		if (property instanceof TransientPropertyDef)
			return _transientPropertyValues;
		else
			return _propertyValues;
	}
}
