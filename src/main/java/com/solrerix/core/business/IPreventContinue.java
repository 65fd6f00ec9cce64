/*
 * Contract for objects that start and end tagged blocking actions and report whether any are
 * blocking.
 */
package com.solrerix.core.business;

public interface IPreventContinue {
    Boolean getHasBlockingActions();

    void BeginBlockingAction(String tag);

    void EndBlockingAction(String tag);
}
