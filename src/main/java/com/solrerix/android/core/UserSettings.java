package com.solrerix.android.core;

import android.graphics.Color;

import java.io.Serializable;

/**
 * Note - if you change this you probably need to update the version of the UserSettingsSQLRepository constructor.
 */
public class UserSettings implements Serializable
{
	static final long serialVersionUID = 1L;
	public int AutoNumber;
	public int ClientID;
	public String UserName;
	/**
	 * The default number of results to be returned from each search
	 */
	public int DefaultPageSize;
	public String DefaultCategory;

	public boolean EnableFullLogging;
	/**
	 * Preference for showing the Map Search tab
	 */
	public int ShowInMapSearchPriority;

	public boolean TrackLocation;

	public int SelectionColor;

	public int CompletionColor;

	public int PlottedColor;

	public int NavigatorType;

	/**
	 * These defaults apply to newly created settings. When a stored row is read with a color of 0,
	 * the repository replaces it with these same colors.
	 */
	public UserSettings()
	{
		this.DefaultPageSize = 15;
		this.ShowInMapSearchPriority = 0;
		this.PlottedColor = Color.RED;
		this.CompletionColor = Color.GREEN;
		this.SelectionColor = Color.BLUE;
		this.EnableFullLogging = false;
		this.TrackLocation = true;
		this.NavigatorType = 0;
	}

	@Override
	public String toString()
	{
		return UserName;
	}
}
