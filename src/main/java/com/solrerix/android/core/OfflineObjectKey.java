/*
 * Holds the key and stored state of a record kept for offline editing. Plain fields hold module
 * and owner IDs and two serialized blobs. The blobs are decoded lazily into a business object and
 * a list of action links. Those results are cached in transient fields, so they are rebuilt from
 * the blobs after the key itself is deserialized. The three link lookups all read through that
 * cached list.
 */
package com.solrerix.android.core;

import com.solrerix.core.HelperMethods;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.ModuleBusinessObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class OfflineObjectKey implements Serializable
{
	/**
	 * An ID of zero marks this key as belonging to a record that is being added.
	 */
	public boolean isAdd()
	{
		return ID == 0;
	}

	/**
	 * A nonzero ExistingAutoNumber means a stored copy of an existing record is attached.
	 */
	public boolean hasOfflineObject()
	{
		return ExistingAutoNumber != 0;
	}

	public int ID;
	public int ModuleID;
	public int DataLifeID;
	public int DataOwnerID;
	public int ExistingAutoNumber;
	public byte[] ExistingObjectBlob;
	public String FormURLUsedForLastEdit;
	public int ParentObjectKeyID;
	public byte[] ActionLinks;
	public String AssetCommonId;
	public String SearchString;
	public boolean WasRecordCreatedThisSession;
	public Date MergeConflictResolutionDate;

	private transient ModuleBusinessObject _existingBO;

	/**
	 * On the first call, decodes ExistingObjectBlob into a map and wraps it. Returns null while
	 * the blob is null, and rethrows any decode failure as an unchecked exception.
	 */
	public ModuleBusinessObject getExistingBusinessObject()
	{
		if(_existingBO == null && ExistingObjectBlob != null)
		{
			try
			{
				HashMap h = (HashMap)HelperMethods.ConvertBlobToObject(ExistingObjectBlob, true);

				_existingBO = new ModuleBusinessObject(h);
			}
			catch(Exception ex)
			{
				throw new RuntimeException(ex);
			}
		}

		return _existingBO;
	}

	private transient ArrayList<ActionLink> _actionLinks;

	/**
	 * Same lazy pattern as getExistingBusinessObject; the decoded list is cached and reused by
	 * every link lookup below.
	 */
	public ArrayList<ActionLink> getActionLinks()
	{
		if(_actionLinks == null && ActionLinks != null)
		{
			try
			{
				_actionLinks = (ArrayList<ActionLink>)HelperMethods.ConvertBlobToObject(ActionLinks, true);
			}
			catch(Exception ex)
			{
				throw new RuntimeException(ex);
			}
		}

		return _actionLinks;
	}

	/**
	 * Name and Operation are compared upper-cased, so "Upload Document" with "post" still matches;
	 * only links flagged as documents qualify, and the first match wins.
	 */
	public ActionLink getLinkForDocumentAdd()
	{
		ArrayList<ActionLink> links = getActionLinks();

		if(links != null)
			for(ActionLink l : links)
			{
				if(l.Name.toUpperCase().equals("UPLOAD DOCUMENT") && l.Operation.toUpperCase().equals("POST") && l.Document == true)
					return l;
			}

		return null;
	}

	public ActionLink getLinkForDocumentAddLink()
	{
		ArrayList<ActionLink> links = getActionLinks();

		if(links != null)
			for(ActionLink l : links)
			{
				if(l.Name.toUpperCase().equals("ADD DOCUMENT") && l.Operation.toUpperCase().equals("POST") && l.Document == true)
					return l;
			}

		return null;
	}

	public ActionLink getLinkForViewSelf()
	{
		ArrayList<ActionLink> links = getActionLinks();

		if(links != null)
			for(ActionLink l : links)
			{
				// Only a non-document, non-child VIEW/GET link whose ModuleID equals this key's
				// own ModuleID counts.
				if(l.ModuleID == ModuleID && l.Document == false && l.IsChild == false && l.Name.toUpperCase().equals("VIEW") && l.Operation.toUpperCase().equals("GET"))
					return l;
			}

		return null;
	}

	@Override
	public boolean equals(Object x)
	{
		if(!(x instanceof OfflineObjectKey))
			return false;

		OfflineObjectKey other = (OfflineObjectKey)x;

		// Existing records are identified by ID alone
		if(ID != 0)
			return ID == other.ID;

		// With ID 0, keys that both have ModuleID 5 and ExistingAutoNumber 12 are equal.
		return ModuleID == other.ModuleID && ExistingAutoNumber == other.ExistingAutoNumber;
	}
}
