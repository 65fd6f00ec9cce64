/*
 * Serializable arguments that get ready using an injector, then call ready or pass a String to
 * failed.
 */
package com.solrerix.android.core.providers;

import com.google.inject.Injector;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;

import java.io.Serializable;

public interface IFormArguments extends Serializable {
    void EnsureReady(Injector injector, IAction ready, IActionT<String> failed);
}
