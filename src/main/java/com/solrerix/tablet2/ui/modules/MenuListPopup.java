/*
 * Shows a dialog holding a two-level lazy tree of module menus and opens the module a user taps.
 * The constructor injects the @Inject fields, inflates the layout, registers tree_needData as the
 * tree's data source, calls Refresh and then shows the dialog. tree_needData runs a FetchTask: Get
 * loads all menus and, when the session is working offline, keeps only items whose view or form is
 * stored offline. resultReceived reports errors or hands the menus to the tree, whose child loader
 * supplies each menu's items on expansion. Tapping a leaf opens a view screen or a new form and
 * dismisses the dialog.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LazyTreeView;
import com.solrerix.android.core.ui.LazyTreeViewItem;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IActionT;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleMenu;
import com.solrerix.rest.core.ModuleMenuItem;
import com.solrerix.rest.core.ModuleMenuProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.providers.ViewProvider;
import com.solrerix.tablet2.repositories.OfflineFormRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineForm;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;
import com.solrerix.tablet2.services.LoggingService;

import java.util.ArrayList;

public class MenuListPopup
{
	/**
	 * Set to the menu list (filtered when offline) each time a fetch succeeds.
	 */
	ArrayList<ModuleMenu> _moduleMenuList;
	public IActionT<ModuleMenuItem> OnItemClick;
	@Inject OfflineModuleViewRepository _viewRepo;
	ArrayList<ModuleInfo> _moduleInfoList;
	LazyTreeView _menuTreeView;
	@Inject FeedbackService _feedback;
	@Inject LoggingService _logging;
	@Inject ModuleMenuProvider _provider;
    @Inject FormProvider _formProvider;
    @Inject ViewProvider _viewProvider;
	/**
	 * Filled by the background fetch only in offline mode and replaced on every such fetch; Get
	 * matches menu items against these lists.
	 */
	ArrayList<OfflineForm> offlineModuleForms;
	ArrayList<OfflineModuleView> offlineModuleViews;
    @Inject SessionVariablesProvider _sessionVariables;
    @Inject OfflineFormRepository _formRepo;
    /**
     * Created in Show; ItemClick for a leaf dismisses it, so leaf clicks rely on Show having run,
     * which the constructor ensures.
     */
    AlertDialog _alertDialog;
	
	private Context _context;
	private View _rootLayout;
	
	@SuppressWarnings("unchecked")
	public MenuListPopup(Context context)
	{
		_context = context;
		// Injection has to happen before Initialize, because the fetch that the tree starts uses
		// the provider, repositories and session variables.
		AndroidHelperMethods.RoboInject(context, this);
		Initialize();
	}
	
	private void Initialize()
	{
		LayoutInflater layoutInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No parent is passed, so the view is placed by the dialog through setView in Show.
        _rootLayout = layoutInflater.inflate(R.layout.dialog_menulist, null);
        _menuTreeView = (LazyTreeView)_rootLayout.findViewById(R.id.module_menu_treeview);
        // The data source is registered before Refresh so that the tree has a callback to ask for
        // its data.
        _menuTreeView.setOnNeedDataSource(tree_needData);
        _menuTreeView.Refresh();

        Show();
	}
	
	private void Show()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_context);
        alertDialogBuilder.setView(_rootLayout);
        _alertDialog = alertDialogBuilder.create();
        _alertDialog.show();
	}
	
	/**
	 * Clicking a top-level menu row only expands or collapses it; it never opens a module.
	 */
	LazyTreeView.ILazyTreeViewItemClickedHandler<ModuleMenu, Void> tree_ItemClick = (view, data) -> ItemClick(view, data);

	private void ItemClick(LazyTreeViewItem treeItem, ModuleMenu data)
	{
		treeItem.ToggleExpand();			
	}
	
	LazyTreeView.ILazyTreeViewItemClickedHandler<ModuleMenuItem, ModuleMenu> tree_childItemClick = (view, data) -> ItemClick(view, data);

	/**
	 * An item with ModuleID 0 has no module to open, so it behaves like a header and toggles.
	 * Otherwise FormType picks the screen, the current offline flag is passed along, and the popup
	 * closes.
	 */
	private void ItemClick(LazyTreeViewItem treeItem, ModuleMenuItem data)
	{
        if (data.ModuleID == 0)
		{
			treeItem.ToggleExpand();
			return;
		}

        boolean isOffline = this._sessionVariables.getIsWorkingOffline();

        // Form type 3 opens a view screen; anything else opens a new form
        if (data.FormType == 3)
        {
            this._viewProvider.ShowSpecificView(this._context, null, data.ModuleID, data.DisplayName,
                    false, data.ViewUrl, isOffline);
        }
        else
        {
            this._formProvider.ShowCreateNewForm(this._context, data.DataUrl, data.ModuleID, data.FormUrl, isOffline);
        }

        // Dismissed only after the view or form has been asked to open; the ModuleID 0 path
        // returns earlier and leaves the dialog open.
        this._alertDialog.dismiss();
	}
	
	/**
	 * A menu shows as expandable only when its Items list has at least one entry.
	 */
	LazyTreeView.ITranslate<ModuleMenu> tree_translator = new LazyTreeView.ITranslate<ModuleMenu>() {
		@Override
		public String getUserFriendlyName(ModuleMenu data)
		{
			return data.toString();
		}

		@Override
		public boolean getCanExpand(ModuleMenu data)
		{
			return data.Items.size() > 0;
		}
	};
	
	/**
	 * Items are always leaves, so child rows never expand.
	 */
	LazyTreeView.ITranslate<ModuleMenuItem> tree_Childtranslator = new LazyTreeView.ITranslate<ModuleMenuItem>() {
		@Override
		public String getUserFriendlyName(ModuleMenuItem data)
		{
			return data.toString();
		}

		@Override
		public boolean getCanExpand(ModuleMenuItem data)
		{
			return false;
		}
	};
	
	LazyTreeView.INeedDataSource tree_needData = new LazyTreeView.INeedDataSource()
	{
		@Override
		public void onNeedData()
		{
			new FetchTask<RESTCallResult<ArrayList<ModuleMenu>>>(_context) {
				@Override
				protected RESTCallResult<ArrayList<ModuleMenu>> Get() throws Exception
				{
					RESTCallResult<ArrayList<ModuleMenu>>response = _provider.GetAllMenus();

					// Filtering happens only when there is content and the session is offline;
					// online results are returned unchanged.
					if (response.Content != null && _sessionVariables.getIsWorkingOffline())
					{
						offlineModuleViews = _viewRepo.getByDataOwner();
                        offlineModuleForms = _formRepo.getByDataOwner();

                        // Keep only the menu items whose view or form is available offline
                        ArrayList<ModuleMenu> filteredMenus = new ArrayList<>();
                        // For each menu, the first kept item creates a deep copy of the menu with
                        // its Items cleared and adds it to filteredMenus. Later kept items are
                        // appended to that copy, so menus with no offline item drop out. Example:
                        // items A (ModuleID 0), B (ViewUrl stored offline) and C (FormUrl not
                        // stored) give one copy holding only B.
                        for(ModuleMenu menu : response.Content)
                        {
                            ModuleMenu subMenu = null;
                            for(ModuleMenuItem menuItem : menu.Items)
                            {
                                // Items with ModuleID 0 are never kept offline.
                                if (menuItem.ModuleID != 0)
                                {
                                    // ViewUrl takes precedence: an item that has both URLs is
                                    // checked only against offline views, and the form is checked
                                    // only when ViewUrl is empty.
                                    if (!TextUtils.isEmpty(menuItem.ViewUrl))
                                    {
                                        // A match needs both the same module id and the same URL;
                                        // TextUtils.equals treats two nulls as equal.
                                        OfflineModuleView offlineView = Linq.FirstOrNull(offlineModuleViews,
                                                x -> x.ModuleId == menuItem.ModuleID && TextUtils.equals(x.UrlForThisView, menuItem.ViewUrl));
                                        if (offlineView != null)
                                        {
                                            if (subMenu == null)
                                            {
                                                subMenu = HelperMethods.deepCopy(menu);
                                                subMenu.Items.clear();
                                                filteredMenus.add(subMenu);
                                            }
                                            subMenu.Items.add(menuItem);
                                        }
                                    }
                                    else if (!TextUtils.isEmpty(menuItem.FormUrl))
                                    {
                                        OfflineForm offlineForm = Linq.FirstOrNull(offlineModuleForms,
                                                x -> x.ModuleId == menuItem.ModuleID && TextUtils.equals(x.FormURL, menuItem.FormUrl));
                                        if (offlineForm != null)
                                        {
                                            if (subMenu == null)
                                            {
                                                subMenu = HelperMethods.deepCopy(menu);
                                                subMenu.Items.clear();
                                                filteredMenus.add(subMenu);
                                            }
                                            subMenu.Items.add(menuItem);
                                        }
                                    }
                                }
                            }
                        }

						// A new result is built from the response, and only its Content is
						// replaced by the filtered list.
						RESTCallResult<ArrayList<ModuleMenu>> fromCall = new RESTCallResult<>(response);
						fromCall.Content = filteredMenus;
						return fromCall;
					}

					return response;
				}

				@Override
				protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ModuleMenu>>> result)
				{
					// There are three outcomes: an exception is reported and logged, an
					// unsuccessful call is reported only, and otherwise the menus go to the tree.
					if (result.Error != null)
					{
						_feedback.InformUser("There was an error fetching module menu list. See log for details.");
						_logging.Log("Menu List Popup", "Fetching Menus", result.Error);
					}
					else if (!result.Value.isSuccess())
					{
						_feedback.InformUser("There was an error fetching Menu list. See log for details.");
					}
					else
					{
						_moduleMenuList = result.Value.Content;
						ArrayList<ModuleMenu> data = result.Value.Content;
						_menuTreeView.DataReceived(data, tree_translator, tree_ItemClick, new LazyTreeView.IChildNeedDataSource<ModuleMenu>() {

							@Override
							public void onNeedData(LazyTreeViewItem item, ModuleMenu row)
							{
								// Children come from the menu's already-loaded Items, so expanding
								// needs no further fetch; no child loader is passed because leaves
								// never expand.
								item.DataReceived(row.Items, tree_Childtranslator, tree_childItemClick, null);
							}
							
						});						
					}
				}
			}.executeInParallel();
		}
	};
	
}
