/*
 * An empty ViewModel subclass that adds nothing to ViewModel.
 */
package com.solrerix.tablet2.ui.modules.input;

import com.solrerix.core.binding.ViewModel;

public class DocumentsViewModel extends ViewModel {
}
