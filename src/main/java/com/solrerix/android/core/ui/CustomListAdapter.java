package com.solrerix.android.core.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.solrerix.core.IFuncT;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds support for custom selection to a standard ArrayAdapter
 * Customized markup of a selected row is left to MarkSelection
 * getView builds each row via GetFreshView and BindView and then lets MarkSelection represent its selection state
 * @param <T> The type of object used for each row
 */
public abstract class CustomListAdapter<T> extends ArrayAdapter<T> {
	
	/**
	 Enables you to define a method that will be used to generate views that the adapter can display when requested via getView
	 @return A view containing the markup while not representing any particular row
	 **/
	 public abstract View GetFreshView();
	 
	 /**
	 Sets content in the specified view to represent specified record and row offset.
	 @param view The view to populate with data, as returned by the {@link #GetFreshView() GetFreshView} method.
	 @param x The ordinal position in the Adapter where it should be displayed
	 **/
	 public abstract void BindView(View view, int x, T record);
	 
	 /**
	 Allows you to choose to what rows should have their row layout changed to visually represent the row is "selected"
	 Called from getView
	 @param view The view returned by either the {@link #GetFreshView() GetFreshView} method or the recycled convertView
	 @param position
	 **/
	 public abstract void MarkSelection(View view, int position, T record, boolean isSelected);

	protected Context _context;
	/**
	 * This is the same list handed to ArrayAdapter. Selected positions are indexes into it and are
	 * not shifted when items are inserted or removed.
	 */
	public List<T> Objects;
	ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	
	/**
	 * Specify whether the list should only have a single record selected at a time or allow for multiple selection
	 */
	public boolean IsSingleSelection;
	
	/**
	 * Constructor ensures that a reference to the list of objects is available to subclass
	 * @param context
	 * @param objects
	 */
	public CustomListAdapter(Context context, List<T> objects) {
		// Resource id 0 is never inflated, because getView below builds every row through
		// GetFreshView instead.
		super(context, 0, objects);
		this._context = context;
		this.Objects = objects;
	}
	
	/**
	 * Used to determine what visual representation should be supplied for each row of data provided by the Objects array
	 * This template method will call BindView where inheriting class then has the option to change the look of selected rows via MarkSelection
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rv = null;
		// A recycled convertView still shows its previous row. BindView and MarkSelection must set
		// every field, selection look included, or stale content shows through.
		if (convertView == null) { rv = GetFreshView(); }
		else { rv = convertView; }
		T rec = Objects.get(position);
		
		BindView(rv, position, rec);
		MarkSelection(rv, position, rec, this.isPositionSelected(position));
		return rv;
	}
	
	/**
	 * The predicate runs once per record, in list order. With IsSingleSelection on, only the first
	 * record it accepts is selected. Later matches are forced to false without calling it.
	 */
	public void setSelection(IFuncT<T, Boolean> selectedFunc) {
		
		boolean setSelected = false;
		for (T record : this.Objects)
		{
			//if selection is limited to a single record and we have already selected a record, then we always return false for IsSelected
			//otherwise, just pass along the return from selectedFunc
			boolean isSelected = (this.IsSingleSelection && setSelected == true) == true ? false : selectedFunc.Do(record);
			if (isSelected) { setSelected = true; }
			// ArrayAdapter.getPosition finds the first equal item, so with duplicate records the
			// selection lands on the first copy's position.
			this.setSelection(this.getPosition(record), isSelected, false);
		}
		// A single notification is sent after the loop, instead of one per record.
		this.notifyDataSetChanged();
	}
	
	public void setSelection(int position, boolean isSelected) {
		this.setSelection(position, isSelected, true);
	}
	
	public void setSelection(int position, boolean isSelected, boolean notifyDataSetChanged) {
		
		// In single-selection mode, selecting any row first drops all others. clearSelection
		// notifies the list itself even when notifyDataSetChanged is false.
		if (this.IsSingleSelection && isSelected == true) { clearSelection(); }
		
		//where isSelected is true is handled differently than when it is false since we avoid errors by getting a ref to the selected object even if we had previously selected it (and selection
		//should already be set up in the value object).
		if (isSelected == true)
		{
			if (this.selectedPositions.contains(position) == false) { this.selectedPositions.add(position); } 
		}else{
			if (this.selectedPositions.contains(position) == true) {
				// remove(int) on this list removes by index, not by value. The position is looked
				// up first so the matching entry is removed, not the entry at that index.
				int index = this.selectedPositions.indexOf(position);
				this.selectedPositions.remove(index);	
			}
		}
		if (notifyDataSetChanged) { this.notifyDataSetChanged(); }
	}
	
	public boolean isPositionSelected(int position) {
		return this.selectedPositions.contains(position);
	}
	
	/**
	 * This returns the adapter's own list, not a copy. Changes made through it change the
	 * selection without a refresh.
	 */
	public ArrayList<Integer> getCurrentlySelectedPositions() {
		return this.selectedPositions;
	}
	
	/**
	 * Removes ALL records in the selected positions list
	 */
	public void clearSelection()
	{
		this.selectedPositions.clear();
		this.notifyDataSetChanged();
	}
	

	/**
	 * Returns a list of records for each position currently selected
	 * @return
	 */
	public ArrayList<T> getSelectedRecords() {
		ArrayList<Integer> positions = getCurrentlySelectedPositions();
		ArrayList<T> selected = new ArrayList<T>();
		// Records come back in the order they were selected, not in row order.
		for (Integer pos : positions)
		{
			selected.add(Objects.get(pos.intValue()));
		}
		return selected;
	}
	
	public int GetSelectedRecordCount()
	{
		return this.selectedPositions.size();
	}
}
