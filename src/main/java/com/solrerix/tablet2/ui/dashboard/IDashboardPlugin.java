package com.solrerix.tablet2.ui.dashboard;

/*
 * Interface to implement to become a dashboard plugin
 */
public interface IDashboardPlugin {
	// Refreshes data for the dashboard plugin.
	void Refresh();
}
