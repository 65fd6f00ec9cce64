/*
 * Lists map bookmarks supplied by an IHaveBookMarks host and lets the user add, rename, delete or
 * zoom to them. Setup() stores the host and refreshes the list, and every later action depends on
 * that host. Adding a bookmark prompts for a name, rejects empty or duplicate names, and saves the
 * current map extent with the map's spatial reference. Tapping a row or choosing Locate zooms the
 * map to the bookmark, reprojecting Web Mercator bookmarks when the map uses another reference.
 * The enable and disable callbacks only swap the menu icon.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.GeometryException;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IActionT;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.Bookmark;
import com.solrerix.tablet2.gis.repositories.BookmarkSQLRepository;

public class BookmarksFragment extends ListFragment implements IHaveEnableDisableState 
{
	@Inject BookmarkSQLRepository _bookmarkRepository;
	@Inject FeedbackService _feedback;
	@Inject ILoggingService _logging;
	
	/**
	 * Set by Setup(); add, rename, refresh and zoom all dereference it.
	 */
	IHaveBookMarks _bookmarkInformation;
	
	/**
	 * Optional menu item whose icon reflects the enabled state; it is null until a caller assigns
	 * it.
	 */
	public MenuItem MenuButton= null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Injection happens here rather than in a constructor, so the repository and feedback
		// fields are null until the view is created.
		AndroidHelperMethods.RoboInject(this);

		View v = inflater.inflate(R.layout.bookmark_fragment, null);
		v.setBackgroundResource(R.drawable.border_background);
		
		ImageView addButton = (ImageView) v.findViewById(R.id.bookmarks_add);
		addButton.setOnClickListener(AddButton_Clicked);
				
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);
	    
	    // Registered here because the list view exists only after the view has been created.
	    this.registerForContextMenu(getListView());
	}

	
	View.OnClickListener AddButton_Clicked = new View.OnClickListener() 
	{
	@Override
	public void onClick(View v) 
	{
		final BookmarksFragment originalBookmarkFragment = BookmarksFragment.this;

		AndroidHelperMethods.PromptForText(v.getContext(), "Create Bookmark", "Please enter a name for this bookmark.",
		(cancelled, message) ->
		{
			if(cancelled) return;
			
			// An empty name is rejected; a cancelled prompt has already returned without any
			// message.
			if(message.equals(""))
			{
				_feedback.InformUser("A bookmark name is required.");
			}
			else if(Linq.Contains(originalBookmarkFragment._bookmarkInformation.GetActiveBookMarks(),
					existing -> HelperMethods.isEqual(existing.BookmarkName, message)))
			{
				// Names must match an active bookmark exactly, as decided by
				// HelperMethods.isEqual, to count as duplicates.
				_feedback.InformUser("A bookmark with this name already exists.");
			}
			else
			{
				Bookmark newBookmark = new Bookmark();
				newBookmark.BookmarkName = message;
				newBookmark.ClientID = originalBookmarkFragment._bookmarkInformation.GetClientID();
				newBookmark.UserName = originalBookmarkFragment._bookmarkInformation.GetUserName();
				newBookmark.MapID = originalBookmarkFragment._bookmarkInformation.GetMapID();
				// The saved extent is pulled toward the map's maximum extent when its center lies
				// outside it.
				Envelope ext = GetAdjustedExtent();
				newBookmark.XMin = ext.getXMin();
				newBookmark.YMin = ext.getYMin();
				newBookmark.XMax = ext.getXMax();
				newBookmark.YMax = ext.getYMax();
				originalBookmarkFragment._bookmarkRepository.Add(newBookmark, originalBookmarkFragment._bookmarkInformation.GetSpatialReference());
				// Reloads the list so the new bookmark appears.
				originalBookmarkFragment.Refresh();
			}
		});
	}
	};
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Bookmark item = (Bookmark) l.getItemAtPosition(position);
		ZoomActivityToExtent(item);
	}
	
	public void Setup(IHaveBookMarks bookmarkInformation)
	{
		_bookmarkInformation = bookmarkInformation;
		Refresh();
	}
	
	/**
	 * Returns the current extent unchanged when its center lies inside the maximum extent.
	 * Otherwise, on each axis where the center is past a bound, only the edge on that side is
	 * clamped. For example, with XMax 100 and a current X range of 90–130 (center 110), XMax
	 * becomes 100, giving 90–100.
	 */
	final Envelope GetAdjustedExtent()
	{
		//Need to make sure we don't add a bookmark to a map without data.
		Envelope ext = _bookmarkInformation.GetCurrentExtent();
		Point current = ext.getCenter();
		Envelope maxExt = _bookmarkInformation.GetMaxExtent();
		if(maxExt.contains(current)) return(ext);
		
		if(current.getX() > maxExt.getXMax()) 
			ext.setXMax(maxExt.getXMax());
		else if(current.getX() < maxExt.getXMin()) 
			ext.setXMin(maxExt.getXMin());
		
		if(current.getY() > maxExt.getYMax()) 
			ext.setYMax(maxExt.getYMax());
		else if(current.getY() < maxExt.getYMin()) 
			ext.setYMin(maxExt.getYMin());
			
		return(ext);
	}
	
	/**
	 * Skipped while the fragment has no activity; otherwise the host reloads its bookmarks and the
	 * adapter is rebuilt from the active list.
	 */
	public void Refresh()
	{
		// This can be called before onCreateView finishes.
		if(this.getActivity() != null)
		{
			_bookmarkInformation.RefreshBookmarks();
			this.setListAdapter(new ArrayAdapter<Bookmark>(getActivity(),android.R.layout.simple_list_item_1,_bookmarkInformation.GetActiveBookMarks()));
		}
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle("Bookmarks");
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.contextmenu_bookmark, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    ArrayAdapter adapter = (ArrayAdapter) getListView().getAdapter();
	
	    // The long-pressed row position indexes directly into the adapter built by Refresh().
	    final Bookmark bookmarkData = (Bookmark) adapter.getItem(info.position);
		if (item.getItemId() == R.id.locateInMap)
		{
			ZoomActivityToExtent(bookmarkData);
		}
		else if (item.getItemId() == R.id.editBookmark)
		{
			final BookmarksFragment originalBookmarkFragment = this;

			AndroidHelperMethods.PromptForTextWithInputText(getActivity(), "Edit Bookmark Name", "Please enter a name for this bookmark.", bookmarkData.BookmarkName,
			(cancelled, message) ->
			{
				if(cancelled) return;
				
				if(message.equals(""))
				{
					originalBookmarkFragment._feedback.InformUser("A bookmark name is required.");
				}
				else if(Linq.Contains(originalBookmarkFragment._bookmarkInformation.GetActiveBookMarks(),
						existing -> HelperMethods.isEqual(existing.BookmarkName, message)))
				{
					originalBookmarkFragment._feedback.InformUser("A bookmark with this name already exists.");
				}
				else
				{
					bookmarkData.BookmarkName = message;
					originalBookmarkFragment._bookmarkRepository.Update(bookmarkData);
					originalBookmarkFragment.Refresh();
				}
			});
		}
		else if (item.getItemId() == R.id.removeBookmark)
		{
			_bookmarkRepository.Delete(bookmarkData);
			this.Refresh();
		}
		// Returns true for every item, so the selection is always treated as handled.
		return true;
	}
	
	private void ZoomActivityToExtent(Bookmark bookmarkData)
	{
		Envelope ext = bookmarkData.GetEnvelope();
		try
		{
			// Only Mercator-flagged bookmarks are reprojected, and only when the map's spatial
			// reference id differs from Web Mercator's.
			if(bookmarkData.IsMercator)
			{
				SpatialReference mapRef = _bookmarkInformation.GetSpatialReference();
				if (mapRef.getID() != BookmarkSQLRepository.WEB_MERCATOR.getID())
				{
					ext = (Envelope)GeometryEngine.project(ext, BookmarkSQLRepository.WEB_MERCATOR, mapRef);
					
					// An empty projection only triggers a warning; the zoom still goes ahead with
					// the empty envelope.
					if(ext.isEmpty())
					{
						_feedback.InformUser("There was a problem moving to the bookmark, perhaps the bookmark was created outside the current extent.");
					}
				}
			}
			_bookmarkInformation.ZoomToExtent(ext);
		}
		catch(GeometryException e)
		{
			_feedback.InformUser("There was a problem moving to bookmark, perhaps the bookmark was created outside the current extend");
			// Projection failures are logged and reported, and no zoom happens.
			_logging.Log("Map", "Bookmark Conversion", e);
		}
	}

	@Override
	public void OnDisable(IActionT<Boolean> callBack)
	{
		if(MenuButton !=null) MenuButton.setIcon(R.drawable.favorite_on_32);
		// Passes true to the optional callback after switching to the plain icon.
		if (callBack!=null) callBack.Do(true);
	}

	@Override
	public void OnEnable()
	{
		if(MenuButton !=null) MenuButton.setIcon(R.drawable.favorite_on_32_highlight);
	}
}
