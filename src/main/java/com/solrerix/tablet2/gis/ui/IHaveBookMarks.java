/*
 * Combines the map ID, user/client and zoom contracts with bookmark listing, current and maximum
 * extents, and bookmark refresh.
 */
package com.solrerix.tablet2.gis.ui;

import com.esri.core.geometry.Envelope;
import com.solrerix.tablet2.gis.Bookmark;

import java.util.ArrayList;

public interface IHaveBookMarks extends IHaveMapID, IHaveUserAndClient, IZoomToExtent {
	ArrayList<Bookmark> GetActiveBookMarks();
	Envelope GetCurrentExtent();
	Envelope GetMaxExtent();
	void RefreshBookmarks();
}
