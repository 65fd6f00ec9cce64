/*
 * Callback that a popup invokes with the item the user picked.
 */
package com.solrerix.tablet2.ui.modules.input.popups;

public interface IPopupSelectionHandler<T> {
    void ItemSelected(T selectedItem);
}
