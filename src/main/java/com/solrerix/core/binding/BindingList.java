/*
 * Wraps ArrayList so each overridden mutator calls its super implementation and then runs every
 * registered handler. ViewModel registers handlers on list values it stores, so list edits
 * re-raise the owning property. Handlers live in a lazily created transient list, so a
 * deserialized list starts with none.
 */
package com.solrerix.core.binding;

import com.solrerix.core.IAction;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that notifies its change handlers after each successful modification of its contents.
 */
public class BindingList<T> extends ArrayList<T> implements IRaiseChanged
{	
	
	/**
	 * Null until the first addOnChanged; clearAllChangeHandlers sets it back to null.
	 */
	transient ArrayList<IAction> _onChanged;
	
	public BindingList() { }

	@Override
	public boolean addAll(int index, Collection<? extends T> c)
	{
		// If the super call throws, for example on an out-of-range index, no handler runs.
		boolean results = super.addAll(index, c);
		RaiseChanged();
		return results;
	}

	@Override
	public boolean add(T e)
	{
		boolean results = super.add(e);
		RaiseChanged();
		return results;
	}

	@Override
	public void add(int index, T element)
	{
		super.add(index, element);
		RaiseChanged();
	}

	@Override
	public boolean addAll(Collection<? extends T> c)
	{
		boolean results = super.addAll(c);
		RaiseChanged();
		return results;
	}

	@Override
	public T remove(int index)
	{
		T value = super.remove(index);
		RaiseChanged();
		return value;
	}

	@Override
	public boolean remove(Object o)
	{
		boolean results = super.remove(o);
		RaiseChanged();
		return results;
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex)
	{
		super.removeRange(fromIndex, toIndex);
		RaiseChanged();
	}

	@Override
	public T set(int index, T element)
	{
		T results = super.set(index, element);
		RaiseChanged();
		return results;
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		boolean results = super.removeAll(c);
		RaiseChanged();
		return results;
	}

	@Override
	public boolean retainAll(Collection<?> c)
	{
		boolean results = super.retainAll(c);
		RaiseChanged();
		return results;
	}

	@Override
	public void clear()
	{
		super.clear();
		RaiseChanged();
	}
	
	private void RaiseChanged()
	{
		if (_onChanged == null)
			return;
		
		// Handlers run on the calling thread, in registration order.
		for(IAction toExecute:_onChanged)
		{
			toExecute.Do();
		}
	}

	@Override
	public void addOnChanged(IAction listener)
	{
		if (_onChanged == null)
			_onChanged = new ArrayList<IAction>();
		_onChanged.add(listener);
	}

	@Override
	public void clearAllChangeHandlers()
	{
		_onChanged = null;
	}
}
