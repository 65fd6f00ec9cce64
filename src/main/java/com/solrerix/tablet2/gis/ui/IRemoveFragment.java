/*
 * Marker interface with no members; implementing it only tags a type.
 */
package com.solrerix.tablet2.gis.ui;

public interface IRemoveFragment {}
