/*
 * Hosts an editable record form whose view model is chosen from the launching intent: an offline
 * model when the work-offline extra is true, otherwise an online one, configured from intent
 * extras and told to load its data. The screen is built in stages that wait on view-model
 * properties. The cookie trail and child-module link bar appear once the record is in the trail,
 * the field layout once fields, business modifier and show-all flag are known, and the toolkits
 * panel once toolkits may be shown. The bound inputs collected during layout are the shared state
 * that binding, read-only updates, validation, coordinate capture and saving all walk. Menu
 * actions branch on offline or online data, and results from child screens come back through
 * onActivityResult to refresh, unwind the cookie trail or hand over documents.
 */
package com.solrerix.tablet2.ui.modules;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.PermissionsHelper;
import com.solrerix.android.core.binding.BindableActivity;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.providers.ConfirmProvider;
import com.solrerix.android.core.providers.ModuleBusinessObjectDeleteProvider;
import com.solrerix.android.core.ui.CookieCrumb;
import com.solrerix.android.core.ui.CookieTrail;
import com.solrerix.android.core.ui.CookieTrailView;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.IFuncT;
import com.solrerix.core.business.IBusinessObjectModifier;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.rest.communication.QueryParameterBuilder;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.SystemSettingProvider;
import com.solrerix.rest.toolkits.ToolResponseActionView;
import com.solrerix.rest.toolkits.ToolkitView;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.caches.BusinessObjectCache;
import com.solrerix.tablet2.caches.BusinessObjectReference;
import com.solrerix.tablet2.gis.OfflineMapInfo;
import com.solrerix.tablet2.gis.providers.ViewInMapProvider;
import com.solrerix.tablet2.gis.repositories.OfflineMapInfoSQLRepository;
import com.solrerix.tablet2.gis.ui.MapActivity;
import com.solrerix.tablet2.offline.OnlineObjectController;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.providers.ViewProvider;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.services.TrackingService;
import com.solrerix.tablet2.ui.Toolkits.SelectionToolkitProvider;
import com.solrerix.tablet2.ui.Toolkits.SelectionToolkitProviderSerializable;
import com.solrerix.tablet2.ui.Toolkits.ToolkitRunner;
import com.solrerix.tablet2.ui.Toolkits.ToolkitsFragment;
import com.solrerix.tablet2.ui.dashboard.DashboardActivity;
import com.solrerix.tablet2.ui.log.LogActivity;
import com.solrerix.tablet2.ui.modules.input.BoundDateInput;
import com.solrerix.tablet2.ui.modules.input.BoundInputBase;
import com.solrerix.tablet2.ui.modules.input.BoundLookup;
import com.solrerix.tablet2.ui.modules.input.BoundTimeInput;
import com.solrerix.tablet2.ui.modules.input.TranslationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the permission-result callback so the location request raised from the menu comes
 * back to onRequestPermissionsResult.
 */
public class FormActivity extends BindableActivity<FormViewModel>  implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Bound inputs placed by BuildForm, in layout order. The list is cleared and refilled on each
     * build, and every pass that binds, validates, marks read-only or pushes UI values back to the
     * record iterates it.
     */
    ArrayList<BoundInputBase> _boundFields = new ArrayList<>();
    /**
     * Property-name to value pairs read from the starting-values extra. When present, BuildForm
     * writes them onto the record before binding and skips the per-field form defaults.
     */
    private HashMap<String, String> StartupValues;
    private MenuItem _locationButton;
    /**
     * Request code passed to the location permission check and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_FOR_X_AND_Y_COORDS = 0;
    /**
     * Request code for the storage permission check made before opening reports.
     */
    private static final int DOWNLOAD_PDF = 10000;

    public static boolean RenderAsDescribed = false;

    /**
     * Screen density read in onCreate. BuildForm multiplies field widths and heights by it to turn
     * dp into pixels, so it must be set before layout runs.
     */
    private float _density;
    private DisplayMetrics _metrics;
    @Inject private BusinessObjectCache _businessObjectcache;
    @Inject ViewProvider _viewProvider;

    @Inject private ModuleFormBehavior_AffectsOtherProperties _affectsOtherProperties;
    @Inject FormProvider _formProvider;


    RelativeLayout _fieldContainer;
    ArrayList<ToolkitView> toolkits;

    @Inject ICurrentUserProvider _currentUserProvider;
    @Inject private DocumentsComposite _documents;
    @Inject private ViewInMapProvider _viewInMapProvider;
    @Inject private ModuleBusinessObjectDeleteProvider _deleteProvider;
    @Inject private SignatureComponent _signatures;
    @Inject private SystemSettingProvider _systemSettingsProvider;
    @Inject LoggingService _logging;
    /**
     * Set once the field container's fade-in ends. Until then, CreateButtonBar delays its link
     * animations by 700 ms so they follow the form appearing.
     */
    boolean viewFadedIn;
    @Inject private TrackingService _trackingService;
    @Inject FeedbackService _feedback;
    @Inject ICurrentRestClientProvider _RESTClientProvider;
    @Inject OfflineObjectKeyRepository _offlineObjectKeyRepository;
    @Inject private ConfirmProvider _prompts;
    @Inject OfflineMapInfoSQLRepository _offlineMapInfoSQLRepository;

    // region String Constants for Extras
    public static final String EXTRA_MODULEID = "solrerix.com.formActivity.moduleID";
    public static final String EXTRA_COOKIETRAIL = "solrerix.com.formActivity.cookieTrail";
    public static final String EXTRA_VIEW = "solrerix.com.formActivity.view";
    public static final String EXTRA_BUSINESSOBJECTURL = "solrerix.com.formActivity.dataUrl";
    public static final String EXTRA_STARTINGVALUES = "solrerix.com.formActivity.startingValues";
    public static final String EXTRA_InvalidValueLookupProperty = "solrerix.com.formActivity.invalidValueLookupProperty";
    public static final String EXTRA_InvalidValueLookupValue = "solrerix.com.formActivity.invalidValueLookupValue";
    public static final String EXTRA_IMMEDIATESAVE = "solrerix.com.formActivity.immediateSave";
    public static final String EXTRA_ADDURL = "solrerix.com.formActivity.addURL";
    public static final String EXTRA_FORMPATH = "solrerix.com.formActivity.formPath";
    public static final String EXTRA_OFFLINEKEY = "solrerix.com.formActivity.offlineKey";
    public static final String EXTRA_workOffline = "solrerix.com.formActivity.workOffline";
    public static final String EXTRA_Toolkits = "solrerix.com.rest.toolkits";

    /**
     * Starting horizontal offset for each child-module link, which then animates to zero, so links
     * slide in from 50 pixels to the left.
     */
    private static final int MIN_CONTROL_MARGIN = -50;

    /**
     * True when onCreate received saved state. It decides whether data is reloaded in onCreate and
     * whether building the form resets the has-changes flag.
     */
    private boolean isBeingRestored = false;

    /**
     * Result code sent to the caller whenever the record or its children changed; it is also the
     * code that makes this screen refresh when a child screen returns it.
     */
    public static final int RESULT_CHANGESMADE = 200;

    @Override
    protected Class<FormViewModel> getTypeForReflection() {
        return FormViewModel.class;
    }

    /**
     * Picks the model once per new view model. Only an explicit true work-offline extra gives the
     * offline model, so a missing extras bundle or missing key falls back to online.
     */
    @Override
    public FormViewModel getNewModel() {

        Bundle extras = getIntent().getExtras();

        boolean workOffline = extras != null && extras.containsKey(EXTRA_workOffline) && extras.getBoolean(EXTRA_workOffline);

        return workOffline ? new FormViewModel_Offline() : new FormViewModel_Online();
    }

    /**
     * Copies intent extras onto a freshly created view model and then asks it to load data;
     * without extras, only the load happens. The cookie trail defaults to an empty trail when
     * absent. The invalid-lookup, add-URL and toolkit extras are applied only to the online model,
     * so an offline form ignores them.
     */
    @Override
    protected void initializeNewViewModel(FormViewModel viewModel) {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            viewModel.setCookieTrail(extras.containsKey(EXTRA_COOKIETRAIL) ? (CookieTrail) extras.getSerializable(EXTRA_COOKIETRAIL) : new CookieTrail());
            if (extras.containsKey(EXTRA_MODULEID)) viewModel.setModuleID(extras.getInt(EXTRA_MODULEID));

            if (extras.containsKey(EXTRA_BUSINESSOBJECTURL))
                viewModel.setBusinessObjectURL(extras.getString(EXTRA_BUSINESSOBJECTURL));

            if (extras.containsKey(EXTRA_VIEW)) {
                viewModel.setView((ModuleView) extras.getSerializable(EXTRA_VIEW));
            }

            if (extras.containsKey(EXTRA_OFFLINEKEY)) {
                viewModel.setOfflineKey((OfflineObjectKey) extras.getSerializable(EXTRA_OFFLINEKEY));
            }

            if (extras.containsKey(EXTRA_FORMPATH)) {
                ViewModel.setExplicitFormPath(extras.getString(EXTRA_FORMPATH));
            }

            // Starting values are kept on the activity rather than the model and applied later in
            // BuildForm, after the fields exist.
            if (extras.containsKey(EXTRA_STARTINGVALUES))
                StartupValues = (HashMap<String, String>) extras.getSerializable(EXTRA_STARTINGVALUES);

            // When set, BuildForm calls Save right after the form is first built and bound.
            if (extras.containsKey(EXTRA_IMMEDIATESAVE))
                shouldImmediatelySave = extras.getBoolean(EXTRA_IMMEDIATESAVE);

            if (viewModel instanceof FormViewModel_Online) {

                FormViewModel_Online onlineViewModel = (FormViewModel_Online) viewModel;

                if (extras.containsKey(EXTRA_InvalidValueLookupProperty))
                    onlineViewModel.setInvalidValueLookupManualEntryProperty(extras.getString(EXTRA_InvalidValueLookupProperty));

                if (extras.containsKey(EXTRA_InvalidValueLookupValue))
                    onlineViewModel.setInvalidValueLookupManualEntryValue(extras.getString(EXTRA_InvalidValueLookupValue));


                if (extras.containsKey(EXTRA_ADDURL))
                    onlineViewModel.setAddURL(extras.getString(EXTRA_ADDURL));

                // The toolkit extra carries a serializable form of the selection provider, which
                // is rebuilt here into a live provider for the online model.
                if (extras.containsKey(EXTRA_Toolkits)) {
                    SelectionToolkitProviderSerializable toolkitProviderSerializable = (SelectionToolkitProviderSerializable) extras.getSerializable(EXTRA_Toolkits);
                    SelectionToolkitProvider toolkitProvider = new SelectionToolkitProvider(toolkitProviderSerializable);
                    onlineViewModel.setToolkitProvider(toolkitProvider);
                }


            }
        }
        viewModel.EnsureDataLoaded();
    }

    /**
     * Clicking a crumb in the trail leaves this form, after the data-loss check, with that crumb
     * as the result.
     */
    IActionT<CookieCrumb> cookieCrumb_clicked = (CookieCrumb cookieCrumb) -> {
        finishForCrumb(cookieCrumb);
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupToolkits, which looks up the toolkits fragment by id.
        setContentView(R.layout.activity_form);

        setupToolkits();


        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Restored state is detected from the bundle rather than from the view model, and
        // BuildForm reads this flag later.
        isBeingRestored = (savedInstanceState != null);

        // Metrics are measured before BuildForm is called, so the deferred layout code sees a
        // valid density.
        _metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(_metrics);
        _density = _metrics.density;

        bindTitle(this, FormViewModel.TitleProperty);

        _fieldContainer = (RelativeLayout) findViewById(R.id.fieldcontainer);

        EnsureCookieTrail();
        EnsureButtonBar();

        BuildForm();


        // Before the view model checks for unsaved changes, it pulls current widget values into
        // the record, so edits still in a focused field count as changes.
        ViewModel.setOnBeforeEnsureNoDataLoss(() -> EnsureCurrentUIValuesAreSavedToBusinessLayer());

        // A critical error from the view model ends the screen with result code 666 for the
        // caller.
        ViewModel.setOnCriticalError(() -> {
            setResult(666);
            finish();
        });

        // Read-only state is recomputed when editability changes, and busy changes lock or unlock
        // every field through Form_BusyChanged.
        ViewModel.addPropertyChangedHandler(FormViewModel.CanEditProperty, (def, f) -> UpdateReadOnly());
        ViewModel.addPropertyChangedHandler(FormViewModel.IsBusyProperty,
                (def, f) -> Form_BusyChanged(f)
        );

        // A fresh start marks the form busy, which locks the fields until BuildForm finishes and
        // clears the flag; a restored activity asks the model to ensure its data instead.
        if (isBeingRestored) {
            ViewModel.EnsureDataLoaded();
        } else {
            ViewModel.setIsBusy(true);
        }


    }

    /**
     * Hides the toolkits fragment at start and hands it to the view model, then waits until
     * toolkits may be shown before wiring it. Each tool run gets a ToolkitRunner over a
     * one-element list holding the current record's auto number, with the shared URL converter and
     * response handler. Any later change to the record closes the panel, so tools are not left
     * open against unsaved edits.
     */
    private void setupToolkits() {
        FragmentManager fmgr = getFragmentManager();
        FragmentTransaction tx = fmgr.beginTransaction();
        ToolkitsFragment toolkitsFrag = (ToolkitsFragment) fmgr.findFragmentById(R.id.form_toolkits_fragment);
        tx.hide(toolkitsFrag);
        tx.commit();

        ViewModel.setToolkitFragment(toolkitsFrag);

        final FormActivity activity = this;

        ViewModel.awaitSpecificValueThen(FormViewModel.ShowToolkitsProperty, true, () -> {
            toolkitsFrag.GetConvertedDataURL = getConvertedURL;

            toolkitsFrag.OnRunTool = t -> {

                ArrayList<Integer> autoNumbers = new ArrayList<Integer>();
                autoNumbers.add(activity.ViewModel.getAutoNumber());


                ToolkitRunner runner = new ToolkitRunner(activity, t, autoNumbers);

                runner.GetConvertedDataURL = getConvertedURL;
                runner.OnToolkitResponseReceived = onToolkitResponseReceived;
                runner.Start();
            };

            activity.ViewModel.addPropertyChangedHandler(FormViewModel.HasChangesProperty, (def, f) -> {
                if (f) {
                    CloseToolkits();
                }
            });
        });
    }

    /**
     * Hides the toolkits fragment with a close transition, and does nothing when no fragment was
     * registered with the view model.
     */
    final void CloseToolkits() {
        ToolkitsFragment t = ViewModel.getToolkitFragment();
        if (t == null) return;

        FragmentManager fmgr = getFragmentManager();
        FragmentTransaction tx = fmgr.beginTransaction();
        tx.hide(t);
        tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        tx.commit();
    }

    /**
     * Fills the trail view only after the record has been added to its own cookie trail, so the
     * trail shown includes this form; crumb clicks go to cookieCrumb_clicked.
     */
    private void EnsureCookieTrail()
    {
        final FormActivity activity = this;

        ViewModel.awaitSpecificValueThen(FormViewModel.HasSelfInCookieTrailProperty, true, () -> {
            CookieTrailView trail = (CookieTrailView) findViewById(R.id.cookieTrail);

            trail.SupplyTrail(activity.ViewModel.getCookieTrail());
            trail.setOnClickListener(cookieCrumb_clicked);
        });
    }

    /**
     * Builds the child-module link bar once the record is in the trail and both child counts and
     * child views have values. It then rebuilds the bar whenever the counts change to a non-null
     * map, for example after RefreshChildCounts.
     */
    private void EnsureButtonBar()
    {
        final FormActivity activity = this;

        ViewModel.awaitSpecificValueThen(FormViewModel.HasSelfInCookieTrailProperty, true, () -> {
            activity.ViewModel.awaitValuesFor(FormViewModel.CountsForChildModuleProperty, FormViewModel.ChildViewsProperty).Then(() -> {
                CreateButtonBar();

                activity.ViewModel.addPropertyChangedHandler(FormViewModel.CountsForChildModuleProperty, (def, f) -> {
                    if (f != null) {
                        CreateButtonBar();
                    }
                });
            });
        });
    }

    /**
     * Busy state is applied through the form-state read-only flag, which is kept separate from the
     * business read-only flag set by UpdateReadOnly.
     */
    private void Form_BusyChanged(boolean isBusy) {

        MarkFieldsReadOnlyFromFormState(isBusy);

    }

    /**
     * Runs after BeginSave, and a false outcome leaves the form as it is. On success it rebinds
     * the fields and recomputes read-only state from the saved record. It then writes the record
     * to the business-object cache (from the business object online, from the offline key offline)
     * and sets RESULT_CHANGESMADE so the caller refreshes.
     */
    IActionT<Boolean> OnSaveComplete = new IActionT<Boolean>() {
        @Override
        public void Do(Boolean t) {
            if (t == false) return;

            BindForm();
            UpdateReadOnly();

            if (!ViewModel.getUseOfflineData()) {
                _businessObjectcache.WriteCache(getApplicationContext(), new BusinessObjectReference(getBusinessObject(), ViewModel.getModule()));
            } else {
                OfflineObjectKey offlineKey = ((FormViewModel_Offline) ViewModel).getController().getOfflineKey();
                _businessObjectcache.WriteCache(getApplicationContext(), CreateBOReferenceForOfflineRecord(offlineKey));
            }

            _feedback.InformUser("Save Complete");



            setResult(FormActivity.RESULT_CHANGESMADE);
        }
    };

    private boolean shouldImmediatelySave = false;

    /**
     * Clears and rebuilds one link per child view that has an entry in the counts map, labelled
     * with the view label and its count and shown bold when the count is above zero. Each link
     * fades and slides in, staggered by 75 ms per position in the view list. For example, before
     * the form has faded in, the third view starts at 700 + 2 × 75 = 850 ms. Views skipped for
     * lacking a count still use up a position, leaving a gap in the stagger.
     */
    private void CreateButtonBar() {

        LinearLayout ll = (LinearLayout) findViewById(R.id.buttonbar);
        // Removing the old links first keeps repeated rebuilds from stacking duplicate links.
        ll.removeAllViews();

        HashMap<Integer, Integer> counts = ViewModel.getCountsForChildModule();
        // With no counts yet, the bar stays empty.
        if(counts == null)
            return;

        ArrayList<ModuleView> views = ViewModel.getChildViews();

        final FormActivity activity = this;

        int delayStart = !viewFadedIn ? 700 : 0;

        for(int i = 0; i < views.size(); i++)
        {
            final ModuleView view = views.get(i);

            if(!counts.containsKey(view.ModuleId)) continue;

            int count = counts.get(view.ModuleId);
            String text = view.Label + " (" + count + ")";

            TextView tv = new TextView(this);
            tv.setTextColor(AndroidHelperMethods.DarkLinkBlue);
            tv.setBackgroundDrawable(null);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            if(count > 0)
                tv.setText(Html.fromHtml("&nbsp;&nbsp;<b><u>" + text + "</u></b>&nbsp;&nbsp;"));
            else
                tv.setText(Html.fromHtml("&nbsp;&nbsp;<u>" + text + "</u>&nbsp;&nbsp;"));

            // Clicking a link asks the view model to open that child module by its module id.
            tv.setOnClickListener(v -> activity.ViewModel.OpenViewFor(view.ModuleId));

            ll.addView(tv);

            tv.setAlpha(0);
            tv.setTranslationX(MIN_CONTROL_MARGIN);
            int childStart = delayStart + i * 75;
            tv.animate().setDuration(500).setStartDelay(childStart).alpha(1).translationX(0);

        }

    }

    /**
     * Waits until fields, business modifier and the show-all flag are available, then lays out
     * every input produced by TranslationList inside the field container and records the bound
     * inputs. After layout it applies starting values, or on a new record without them each
     * field's form default. It then binds, updates read-only state, clears has-changes on a fresh
     * start and ends the busy state. A layout failure is reported, logged and rethrown as a
     * RuntimeException.
     */
    final void BuildForm()
    {
        final FormActivity activity = this;

        ViewModel.awaitValuesFor(
                FormViewModel.FieldsProperty,
                FormViewModel.BusinessModifierProperty,
                FormViewModel.CanUseShowAllProperty)
                .Then( () -> {

                    // A rebuild starts from an empty container and field list, so no stale inputs
                    // stay bound.
                    _boundFields.clear();
                    _fieldContainer.removeAllViews();

                    try {


                        TranslationList formInputs = new TranslationList(
                                activity,
                                ViewModel.getFields(),
                                activity.ViewModel.getUseOfflineData(),
                                activity.ViewModel.getModuleID(),
                                activity.ViewModel.getCanUseShowAll(),
                                activity.ViewModel,
                                activity.ViewModel.getVersion());

                        // The list is consumed from the front, with each input removed after it is
                        // placed, so the loop ends once all have been added.
                        while (!formInputs.isEmpty()) {

                            TranslationInfo info = formInputs.get(0);
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) info.View.getLayoutParams();

                            // Form coordinates are scaled by fixed rates: left by 1.25, top and
                            // height by 1.6, and width by 1.25, or 1.55 for boolean fields. Labels
                            // are raised 10 units, and date fields take three quarters of the
                            // scaled width.
                            double rateLeft = 1.25;
                            double rateTop = 1.6;
                            double wRate = 1.25;

                            double leftSum = info.Left * rateLeft;
                            double topSum = info.Top * rateTop;

                            if (info.FormFieldDetail.isLabel()) {
                                topSum = topSum - 10;
                            }
                            if (info.FormFieldDetail.isBoolean()) {
                                wRate = 1.55;
                            }

                            double formWidthSum;
                            double formHeighSum;
                            // For example, a date field 200 wide and 20 high on a density-2 screen
                            // gets 200 × 1.25 × 0.75 = 187.5, so 375 pixels wide, and 20 × 1.6 × 2
                            // = 64 pixels high.
                            if (info.FormFieldDetail.isDate()) {
                                formWidthSum = info.Width * wRate * .75;
                                formHeighSum = info.Height * rateTop;
                            } else {
                                formWidthSum = info.Width * wRate;
                                formHeighSum = info.Height * rateTop;
                            }

                            // Width and height use the density directly and truncate to int, while
                            // the margins go through AndroidHelperMethods.GetPixelsFromDPI.
                            int formWidth = (int) (formWidthSum * _density);
                            lp.width = formWidth;
                            int formHeight = (int) (formHeighSum * _density);
                            lp.height = formHeight;

                            lp.setMargins(AndroidHelperMethods.GetPixelsFromDPI(activity, (float) leftSum), AndroidHelperMethods.GetPixelsFromDPI(activity, (float) topSum), 0, 0);

                            _fieldContainer.addView(info.View);

                            // Only BoundInputBase views join _boundFields; labels and other plain
                            // views are placed but never bound or validated.
                            if (info.View instanceof BoundInputBase) {
                                _boundFields.add((BoundInputBase) info.View);
                            }

                            formInputs.remove(0);
                        }

                        // The container fades in over 750 ms from fully transparent.
                        _fieldContainer.setAlpha(0);
                        _fieldContainer.animate().setDuration(750).alpha(1)
                                // Remember that the form has faded in once the animation finishes
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        viewFadedIn = true;
                                    }
                                });
                    } catch (Exception ex) {
                        _feedback.InformUser("There was an unexpected error while trying to build the form. See log for details.");
                        _logging.Log("Module Form", "Building Form", ex);
                        throw new RuntimeException(ex);
                    }

                    // Starting values are written through the business modifier before binding, so
                    // the fields display them.
                    IBusinessObjectModifier businessModifer = activity.ViewModel.getBusinessModifier();
                    if (StartupValues != null) {
                        for (Map.Entry<String, String> startingValue : StartupValues.entrySet()) {
                            businessModifer.setPropertyValue(startingValue.getKey(), startingValue.getValue());
                        }
                    }

                    BindForm();
                    UpdateReadOnly();

                    // Form defaults apply only to new records opened without starting values; any
                    // starting values replace the defaults entirely.
                    if (StartupValues == null && businessModifer.getIsAdd()) {
                        for (BoundInputBase field : _boundFields) {
                            field.ApplyFormDefault();
                        }
                    }

                    // On a fresh start, the values just applied are not treated as user changes.
                    // On restore, the flag is left as restored, so earlier unsaved edits still
                    // count.
                    if (!isBeingRestored)
                        activity.ViewModel.setHasChanges(false);


                    activity.ViewModel.setIsBusy(false);

                    // Immediate save runs after isBusy is cleared, because Save returns early
                    // while busy.
                    if (activity.shouldImmediatelySave) {
                        Save();
                    }
                });

    }

    /**
     * Binds every field to the current business modifier. On online data it first lets the model
     * try loading toolkits and initialises the affects-other-properties behaviour with the fields.
     * When an invalid manual lookup entry was passed in, the value-lookup field whose property
     * matches is marked with that entry after binding.
     */
    final void BindForm()
    {
        boolean lookupInvalid = false;

        if(ViewModel.getUseOnlineData())
        {
            FormViewModel_Online onlineViewModel = (FormViewModel_Online)ViewModel;

            lookupInvalid = onlineViewModel.getInvalidValueLookupManualEntryProperty() != null;

            onlineViewModel.AttemptToLoadToolkits();

            _affectsOtherProperties.Init(onlineViewModel, _boundFields);
        }

        for(BoundInputBase field : _boundFields) {
            field.Bind(ViewModel.getBusinessModifier());

            if(lookupInvalid && field.FormFieldDetail.isValueLookup()) {
                FormViewModel_Online onlienViewModel = (FormViewModel_Online)ViewModel;
                if(field.FormFieldDetail.PropertyName.equals(onlienViewModel.getInvalidValueLookupManualEntryProperty())) {
                    BoundLookup l = (BoundLookup) field;
                    l.MarkInvalidManualEntry(onlienViewModel.getInvalidValueLookupManualEntryValue());
                }
            }
        }
    }

    // A field is read only when the form can't be edited or when the online controller
    // reports its property as dynamically read only.
    final void UpdateReadOnly()
    {
        if(_boundFields == null) return;

        // The dynamic read-only list comes only from an online controller; offline, or with no
        // controller yet, editability alone decides.
        boolean rest = ViewModel.getCanEdit();

        ArrayList<String> propertiesThatAreDynamicallyReadonly = null;
        if(ViewModel.getUseOnlineData()) {
            OnlineObjectController controller = ((FormViewModel_Online)ViewModel).getController();
            if (controller != null) {
                propertiesThatAreDynamicallyReadonly = controller.getPropertiesThatAreDynamicallyReadonly();
            }
        }

        for (BoundInputBase field : _boundFields) {
            boolean dynamicReadOnly = propertiesThatAreDynamicallyReadonly != null && propertiesThatAreDynamicallyReadonly.contains(field.FormFieldDetail.PropertyName);
            // For example, on an editable form a field whose property is in the dynamic list is
            // read-only; on a non-editable form every field is read-only.
            boolean readOnly = !rest || dynamicReadOnly;
            field.setReadOnlyFromBusiness(readOnly);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_form, menu);

        // Menu item visibility follows bound view-model properties, so items appear and vanish as
        // those properties change.
        bind(menu, R.id.add, ViewModel.AddCommand );
        bindVisibility(menu, R.id.save, FormViewModel.CanSaveProperty);
        bindVisibility(menu, R.id.toolkits, FormViewModel.ShowToolkitsProperty);
        bindVisibility(menu, R.id.showinmap, FormViewModel.CanViewInMapProperty);
        bindVisibility(menu, R.id.delete, FormViewModel.CanDeleteProperty);
        bindVisibility(menu, R.id.documents, FormViewModel.CanAttachDocumentsProperty);
        bindVisibility(menu, R.id.camera, FormViewModel.CanAttachDocumentsProperty);
        bindVisibility(menu, R.id.loading, FormViewModel.IsBusyProperty);
        bindVisibility(menu, R.id.signature, FormViewModel.CanHaveSignatureProperty);
        bindVisibility(menu, R.id.reports, FormViewModel.CanViewReportsProperty);

        // Location availability is computed once when the menu is created rather than bound, so it
        // does not follow later changes.
        _locationButton = menu.findItem(R.id.location);
        _locationButton.setVisible((boolean) CanGetLocation());

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fills in coordinates straight away when location permission is already held; otherwise the
     * check's request ends in onRequestPermissionsResult. Returns true either way, so the menu
     * event is consumed.
     */
    private boolean LocationClicked() {
        if(PermissionsHelper.CheckLocationPermissions(this, REQUEST_LOCATION_FOR_X_AND_Y_COORDS, "Get Location")) {
            SetXAndYCoordinateOnForm();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. Once permission is granted, tracking is enabled
        // and the coordinates are filled in from its callback.
        if(requestCode == REQUEST_LOCATION_FOR_X_AND_Y_COORDS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            TrackingService.EnableTracking(this, new IAction() {
                @Override
                public void Do() {
                    SetXAndYCoordinateOnForm();
                }
            });
        }
    }

    /**
     * Fetches the OperationalWKID system setting on a background task and, on success, passes its
     * content on for projection. A thrown error is logged, and either a thrown error or an
     * unsuccessful call tells the user and leaves the form unchanged.
     */
    private void SetXAndYCoordinateOnForm() {
        new RESTTask<String>(this) {

            @Override
            protected RESTCallResult<String> Get() throws Exception {
                return _systemSettingsProvider.GetSettingByName("OperationalWKID");
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<String>> result) {
                if(result.Error == null && result.Value.isSuccess()) {
                    UpdateFormWithRelativeCoordinates(result.Value.Content);
                } else {
                    if(result.Error != null) {
                        _logging.Log("Location", "Spatial Reference Retrieval Error", result.Error);
                    }
                    _feedback.InformUser("There was a problem getting operational spatial reference. See the log for more information.");
                }
            }
        }.executeInParallel();
    }

    /**
     * Projects the tracked longitude and latitude into the spatial reference whose id is the
     * setting text, which must parse as an integer. X and Y fields are found by property name
     * regardless of case, and values are trimmed to each field's mask. A coordinate is written
     * only when its field is on the form: offline to the offline controller, online to the
     * business modifier.
     */
    private void UpdateFormWithRelativeCoordinates(String response) {
        // Pending widget edits are pushed to the record first, because the BindForm at the end
        // redisplays the fields from the record and would otherwise drop them.
        EnsureCurrentUIValuesAreSavedToBusinessLayer();

        BoundInputBase xField = Linq.FirstOrNull(_boundFields, bif -> bif.FormFieldDetail.PropertyName.toUpperCase().equals("XCOORDINATE"));
        BoundInputBase yField = Linq.FirstOrNull(_boundFields, bif -> bif.FormFieldDetail.PropertyName.toUpperCase().equals("YCOORDINATE"));
        double longitude = _trackingService.GetLongitude();
        double latitude = _trackingService.GetLatitude();
        Point projectedCoords = GeometryEngine.project(longitude, latitude, SpatialReference.create(Integer.valueOf(response)));

        String projectedX = xField != null ? HelperMethods.TrimToMask(projectedCoords.getX(), xField.FormFieldDetail.Mask) : null;
        String projectedY = yField != null ? HelperMethods.TrimToMask(projectedCoords.getY(), yField.FormFieldDetail.Mask) : null;
        _logging.Log("Location Projection", "Lat: " + latitude + "\nLong: " + longitude + "\nX: " + projectedX + "\nY: " + projectedY + "\nReference: " + response);

        if(ViewModel.getUseOfflineData() ){
            if (yField != null) ((FormViewModel_Offline) ViewModel).getController().setPropertyValue("YCoordinate", projectedY);
            if (xField != null) ((FormViewModel_Offline) ViewModel).getController().setPropertyValue("XCoordinate", projectedX);
        } else { //online
            if (yField != null) ViewModel.getBusinessModifier().setPropertyValue("YCoordinate", projectedY);
            if (xField != null) ViewModel.getBusinessModifier().setPropertyValue("XCoordinate", projectedX);
        }

        BindForm();
    }

    /**
     * Location is offered only for listed module ids, depending on the server version: a wider set
     * at 18.5 or later, and a smaller one at exactly 18.0. Any version in between, such as 18.2,
     * or below 18.0 returns false.
     */
    private Boolean CanGetLocation() {
        //From systems with 18.5 and up
        if(ViewModel.getVersion().LatestVersion >= 18.5 && (
            ViewModel.getModuleID() == 38 ||
            ViewModel.getModuleID() == 141 ||
            ViewModel.getModuleID() == 610 ||
            ViewModel.getModuleID() == 141 ||
            ViewModel.getModuleID() == 750 ||
            ViewModel.getModuleID() == 266 ||
            ViewModel.getModuleID() == 612 ||
            ViewModel.getModuleID() == 7 ||
            ViewModel.getModuleID() == 50))
        {
            return true;
        }

        //From systems with 18.0
        else if(ViewModel.getVersion().LatestVersion == 18.0 && (
                ViewModel.getModuleID() == 38 ||
                ViewModel.getModuleID() == 141 ||
                ViewModel.getModuleID() == 610))
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item returns true to consume the event. Only a reports click whose storage
        // permission is not yet held falls through to the base class.
        switch(item.getItemId()) {
            case android.R.id.home:
                return HomeClicked();

            case R.id.save: Save();return true;
            case R.id.delete: Delete(); return true;
            case R.id.menu_log: return LogClicked();
            case R.id.showinmap: return ShowInMapClicked();

            case R.id.signature: return SignatureClicked();
            case R.id.toolkits: return ToolkitsClicked();
            case R.id.camera: return CameraClicked();
            case R.id.documents: return DocumentClicked();
            case R.id.location: return LocationClicked();
            case R.id.reports:
                if(PermissionsHelper.CheckWriteExternalStoragePermissions(this, DOWNLOAD_PDF, "Reports")) {
                    return ReportClicked();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean LogClicked() {
        Intent inspect = new Intent(this, LogActivity.class);
        startActivityForResult(inspect, 0);
        return true;
    }

    /**
     * Offline, the map opens for the offline record only when an offline map exists for the
     * current REST client; otherwise the user is told and the map screen opens. Online, module 14
     * uses the form's own view, and module 48 waits for child views and passes the child view with
     * module id 14 (null when there is none). Every other module passes no view.
     */
    private boolean ShowInMapClicked() {
        ViewModel.setIsBusy(true);
        if(ViewModel.getUseOfflineData()) {

            final OfflineMapInfo offlineMapInfo = _offlineMapInfoSQLRepository.GetFirstFor(o-> o.ClientID == _RESTClientProvider.getCurrentRestClient().AutoNumber);
            if(offlineMapInfo != null) {
                _viewInMapProvider.ViewInMapOffline(this, ((FormViewModel_Offline) ViewModel).getController());

            } else {
                Intent inspect = new Intent(this, MapActivity.class);
                _feedback.InformUser("Please take a map offline to interact with Solrerix data.");
                startActivityForResult(inspect, 0);
            }

        } else {
            final int moduleID = ViewModel.getModuleID();
            if(moduleID == 14) {
                _viewInMapProvider.ViewInMap(this, ViewModel.getView(), moduleID, getBusinessObject());
            } else if(moduleID == 48) {
                final FormActivity activity = this;
                ViewModel.awaitValueThen(FormViewModel.ChildViewsProperty, () -> {
                    ArrayList<ModuleView> stormInlets = activity.ViewModel.getChildViews();

                    ModuleView stormInletsView = Linq.FirstOrNull(stormInlets, m -> m.ModuleId == 14);
                    _viewInMapProvider.ViewInMap(activity, stormInletsView, moduleID, activity.getBusinessObject());
                });
            } else {
                _viewInMapProvider.ViewInMap(this, null, ViewModel.getModuleID(), getBusinessObject());
            }
        }

        return true;
    }

    /**
     * Offline records hand the controller to the documents component; online ones hand over the
     * business object.
     */
    private boolean DocumentClicked() {
        if(ViewModel.getUseOfflineData()) {
            _documents.EnsureOpen(((FormViewModel_Offline) ViewModel).getController(), ViewModel);
        } else {
            _documents.EnsureOpen(getBusinessObject(), ViewModel);
        }
        return true;
    }

    private boolean CameraClicked() {
        if(ViewModel.getUseOfflineData()) {
            _documents.AddPictureFromCamera(((FormViewModel_Offline)ViewModel).getController(), ViewModel);
        } else {
            _documents.AddPictureFromCamera(getBusinessObject(), ViewModel);
        }
        return true;
    }

    /**
     * Leaves only after the data-loss check completes, returning RETURNING_TO_DASHBOARD so each
     * screen beneath finishes in turn through onActivityResult.
     */
    private boolean HomeClicked() {
        final FormActivity activity = this;


        ViewModel.EnsureNoDataLoss(() -> {
            setResult(DashboardActivity.RETURNING_TO_DASHBOARD);
            activity.finish();
        });

        return true;
    }

    /**
     * Toolkits are refused while the record has unsaved changes; otherwise the click toggles the
     * fragment between shown and hidden.
     */
    private boolean ToolkitsClicked() {
        if (ViewModel.getHasChanges()) {
            _feedback.InformUser("Changes detected, please save before opening toolkits");
            return true;
        }

        ToolkitsFragment t = ViewModel.getToolkitFragment();
        if(t.isVisible()) {
            CloseToolkits();
        } else {

            FragmentManager fmgr = getFragmentManager();
            FragmentTransaction tx = fmgr.beginTransaction();
            tx.show(t);
            tx.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            tx.commit();
        }

        return true;
    }

    /**
     * Locks the screen to landscape while the signature component is shown, and returns to sensor
     * orientation in its completion callback. Only the record passed differs between offline and
     * online.
     */
    private boolean SignatureClicked() {

        if(ViewModel.getUseOfflineData()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            final FormActivity activity = this;

            _signatures.Show(ViewModel.getView(), ((FormViewModel_Offline)ViewModel).getController(), () -> {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            });

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            final FormActivity activity = this;

            _signatures.Show(ViewModel.getView(), getBusinessObject(), () -> {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            });

        }
        return true;
    }

    /**
     * Writes the record to the business-object cache, then opens the reports popup for a single
     * record. Offline it passes the offline key ID and offline view; online it passes the business
     * object's auto number and the view's reports URL.
     */
    private boolean ReportClicked() {
        if(ViewModel.getUseOfflineData()) {

            ArrayList<Integer> autoNumbers = new ArrayList<Integer>();
            OfflineObjectKey offlineObjectKey = ((FormViewModel_Offline) ViewModel).getController().getOfflineKey();
            autoNumbers.add(offlineObjectKey.ID);

            _businessObjectcache.WriteCache(this, CreateBOReferenceForOfflineRecord(offlineObjectKey));
            new ReportsPopup(this, (OfflineModuleView)ViewModel.getView(), null, autoNumbers);
        } else {
            ArrayList<Integer> autoNumbers = new ArrayList<Integer>();
            autoNumbers.add(getBusinessObject().getAutoNumber());

            _businessObjectcache.WriteCache(this, new BusinessObjectReference(getBusinessObject(), ViewModel.getModule()));

            new ReportsPopup(this, ViewModel.getView().ReportsURL, autoNumbers);
        }

        return true;
    }

    /**
     * Valid only for online data; an offline model throws here, so offline paths use the offline
     * controller instead.
     */
    private ModuleBusinessObject getBusinessObject() {
        if(ViewModel.getUseOfflineData()) {
            throw new RuntimeException();
        }

        return ((FormViewModel_Online)ViewModel).getController().getBusinessObject();
    }

    /**
     * Offline, after confirmation, discards the local changes through SendDeleteToServerTask.
     * Online, the delete provider marks the form busy when it starts and reports statuses at the
     * end, and only the first status is checked. Success flags parents for refresh, returns
     * RESULT_CHANGESMADE and closes the form; a failed delete just ends the busy state.
     */
    private void Delete() {
        if(ViewModel.getUseOfflineData()) {
            final FormActivity activity = this;

            _prompts.Confirm(this, "Are you sure you want to delete your local changes?", () -> {

                activity.ViewModel.setIsBusy(true);

                new SendDeleteToServerTask(activity).executeInParallel();
            });

        } else {
            FormActivity activity = this;
            _deleteProvider.Delete(this, getBusinessObject(),
                    () -> { activity.ViewModel.setIsBusy(true); },
                    updateStatuses -> {
                        activity.ViewModel.setIsBusy(false);

                        if (updateStatuses.get(0).getDeleteSuccessful()) {
                            activity.ViewModel.setParentObjectsNeedRefresh(true);
                            activity.setResult(RESULT_CHANGESMADE);
                            activity.finish();
                        }
                    });
        }
    }

    /**
     * Ignored while busy, and refused while blocking actions run. Current widget values are pushed
     * to the record before validation so the checks see what is on screen. Saving begins only when
     * every editable field is valid, and OnSaveComplete handles the outcome.
     */
    private void Save() {

        if(ViewModel.getIsBusy()) return;

        if (ViewModel.getHasBlockingActions()) {
            _feedback.InformUser("The form is busy, please try again in a few seconds.");
            return;
        }

        EnsureCurrentUIValuesAreSavedToBusinessLayer();
        if(!IsValid()) return;

        ViewModel.BeginSave(OnSaveComplete);

    }

    /**
     * Prefers the existing business object held by the offline key, and falls back to a reference
     * by the key's ID when there is none.
     */
    private BusinessObjectReference CreateBOReferenceForOfflineRecord(OfflineObjectKey offlineObjectKey) {
        BusinessObjectReference bor;
        ModuleBusinessObject mbo = offlineObjectKey.getExistingBusinessObject();
        if(mbo != null) {
            bor = new BusinessObjectReference(mbo, ViewModel.getModule());
        } else {
            bor = new BusinessObjectReference(offlineObjectKey.ID, ViewModel.getModule());
        }
        return bor;
    }


    /**
     * Validates each editable field, skipping read-only ones, and keeps one failing result per
     * field: the last one reported, since the map is keyed by field. Up to three messages are
     * shown, joined by line breaks. The map's iteration order decides which three are listed and
     * which field comes first and has focus requested and then cleared.
     */
    final private boolean IsValid()
    {
        HashMap<BoundInputBase, ValidationResult> invalidResults = new HashMap<BoundInputBase, ValidationResult>();
        for(BoundInputBase field : _boundFields){
            if(field.getReadOnly()) continue;

            Iterable<ValidationResult> results = field.Validate();
            for(ValidationResult result: Linq.Where(results, r -> !r.isValid()))
            {
                invalidResults.put(field, result);
            }
        }

        if(invalidResults.size() == 0) return true;

        String message = "";
        int position = 0;
        for(BoundInputBase field: invalidResults.keySet()) {
            ValidationResult result = invalidResults.get(field);

            if(position == 0){
                field.requestFocus();
                field.clearFocus();
            }
            else if (position > 0)
                message += "\r\n";

            message += result.getMessage();

            position++;
            if(position == 3) break;
        }

        _feedback.InformUser(message);
        return false;
    }

    /**
     * Handles only a back-key release that was tracked and not cancelled, finishing after the
     * data-loss check and consuming the event; everything else goes to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(event.isTracking() && !event.isCanceled()) {
                final FormActivity activity = this;
                ViewModel.EnsureNoDataLoss(() -> { activity.finish(); });
                return true;
            }

        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Applies the busy state to every field's form-state flag.
     */
    private void MarkFieldsReadOnlyFromFormState(boolean isBusy) {
        for(BoundInputBase field: _boundFields) {
            field.setReadOnlyFromFormState(isBusy);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        ViewModel.StoreCategoryCode();
    }


    /**
     * Three outcomes from a child screen mean something changed: RESULT_CHANGESMADE, a back press,
     * or a true refresh extra. In those cases the form flags its parents for refresh, passes
     * RESULT_CHANGESMADE up, reloads and rebinds online data, refreshes the child counts and
     * clears busy.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(resultCode == RESULT_CHANGESMADE || resultCode == BindableActivity.ON_BACK_PRESSED || (data != null && data.hasExtra("refresh") && data.getBooleanExtra("refresh", false))) {
            ViewModel.setParentObjectsNeedRefresh(true);
            setResult(RESULT_CHANGESMADE);


            //The online VM reloads its data before the form is bound again
            if(ViewModel instanceof FormViewModel_Online) {
                final FormActivity activity = this;

                ((FormViewModel_Online)ViewModel).Refresh(() -> { activity.BindForm(); });
            }

            ViewModel.RefreshChildCounts();

            ViewModel.setIsBusy(false);
        }

        // A crumb result unwinds the stack. Unless the crumb is this form's own, this form
        // finishes with the same crumb, so the next screen down repeats the check.
        if(resultCode == CookieTrailView.RESULT_FINISHFORCOOKIECRUMB) {
            CookieCrumb cookieCrumb = (CookieCrumb)data.getSerializableExtra("cookieCrumb");
            if (!ViewModel.getCookieTrail().isCurrentCrumb(cookieCrumb))
                finishForCrumb(cookieCrumb);
        } else if(resultCode == DashboardActivity.RETURNING_TO_DASHBOARD) {
            // A dashboard return is passed down after the data-loss check, so every form in the
            // chain closes.
            final FormActivity activity = this;
            ViewModel.EnsureNoDataLoss(() -> {
                activity.setResult(DashboardActivity.RETURNING_TO_DASHBOARD);
                activity.finish();
            });
        } else if(_documents.WillHandleOnActivityResult(requestCode, resultCode)) {
            Uri content = null;

            // For add-existing with a non-zero result, the file comes from the result data. For
            // other document requests with a non-zero result, the Uri the view model stored
            // earlier is used. A cancelled result of 0 leaves content null, and when the request
            // code is also 0 nothing is handed over.
            if (requestCode == DocumentsPopup.DOCUMENT_ADDEXISTING &&  resultCode != 0) {
                if(data == null) return;
                content = data.getData();
            } else if (resultCode != 0) {
                if(ViewModel.getDocumentUri() == null) return;
                content = Uri.parse(ViewModel.getDocumentUri());
            }

            if(requestCode == 0 && resultCode == 0) return;

            if (ViewModel.getUseOfflineData()) {
                _documents.HandleOnActivityResult(requestCode, resultCode, content, ((FormViewModel_Offline) ViewModel).getController(), ViewModel);
            } else {
                _documents.HandleOnActivityResult(requestCode, resultCode, content, getBusinessObject(), ViewModel);
            }
        }

        // After the add button was used, whatever this child screen returned is forwarded
        // unchanged to the caller and the form closes.
        if(ViewModel.getAddButtonWasHit()) {
            this.setResult(resultCode, data);
            this.finish();
        }
    }


    /**
     * Exact class comparison sends only BoundDateInput and BoundTimeInput themselves to the date
     * path, which is told whether the server wants local date-times. Subclasses and all other
     * inputs use the plain save.
     */
    private void EnsureCurrentUIValuesAreSavedToBusinessLayer() {
        for(BoundInputBase field: _boundFields)
        {
            if(field.getClass() == BoundDateInput.class || field.getClass() == BoundTimeInput.class) {
                field.EnsureCurrentDateValueIsSavedToBusinessLayer(ViewModel.getVersion().ServerRequiresLocalDateTimes());
            } else {
                field.EnsureCurrentUIValueIsSavedToBusinessLayer();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Widget values reach the record before state is saved, so a restored activity rebinds the
        // edits.
        EnsureCurrentUIValuesAreSavedToBusinessLayer();
        super.onSaveInstanceState(outState);
    }

    /**
     * After the data-loss check, finishes with the crumb and the parent-refresh flag in the result
     * intent; the screen below reads both in its onActivityResult.
     */
    private void finishForCrumb(CookieCrumb cookieCrumb) {
        final FormActivity activity = this;

        ViewModel.EnsureNoDataLoss(() -> {
            Intent intent = new Intent();
            intent.putExtra("cookieCrumb", cookieCrumb);
            intent.putExtra("refresh", activity.ViewModel.getParentObjectsNeedRefresh());
            activity.setResult(CookieTrailView.RESULT_FINISHFORCOOKIECRUMB, intent);
            activity.finish();
        });
    }

    // Reloads the record after a toolkit has run against it
    IActionT<ArrayList<ToolResponseActionView>> onToolkitResponseReceived = new IActionT<ArrayList<ToolResponseActionView>>() {
        // Flags parents for refresh and returns RESULT_CHANGESMADE after a toolkit response; only
        // an online model is reloaded, and then rebound.
        @Override
        public void Do(ArrayList<ToolResponseActionView> actions) {
            ViewModel.setParentObjectsNeedRefresh(true);
            setResult(FormActivity.RESULT_CHANGESMADE);

            if (ViewModel instanceof FormViewModel_Online) {
                ((FormViewModel_Online) ViewModel).Refresh(() -> BindForm());
            }
        }
    };

    /**
     * Adds a parent auto number query parameter to a toolkit URL, taken from the cookie trail.
     * With this form in the trail, the crumb three from the end is used, but only when the trail
     * holds more than three crumbs; for example, five crumbs give index 2. Without this form, the
     * last crumb is the parent, so four crumbs give index 3. An empty trail adds no parent.
     */
    IFuncT<String, String> getConvertedURL = (String url) -> {
        RestPathBuilder pathBuilder = new RestPathBuilder(url);
        QueryParameterBuilder qpb = new QueryParameterBuilder();

        boolean includesSelf = ViewModel.getHasSelfInCookieTrail();
        int trailSize = ViewModel.getCookieTrail().size();

        if(trailSize > 0){
            if(includesSelf){
                if(trailSize > 3) {
                    qpb.ParentAutoNumber = ViewModel.getCookieTrail().get(trailSize - 3).getAutoNumber();
                }
            } else {
                int sizeWithoutSelf = trailSize - 1;
                qpb.ParentAutoNumber = ViewModel.getCookieTrail().get(sizeWithoutSelf).getAutoNumber();
            }
        }

        pathBuilder.AddQueryParams(qpb);

        return pathBuilder.getPath();
    };

    /**
     * Background task for the offline delete that asks the offline controller to discard local
     * changes. A thrown error, null response or unsuccessful call informs the user, logs any error
     * and clears busy so the form is usable again. Success returns RESULT_CHANGESMADE and closes
     * the form.
     */
    class SendDeleteToServerTask extends RESTTask<Object> {

        public SendDeleteToServerTask(Context con) {
            super(con);
        }

        @Override
        protected RESTCallResult<Object> Get() throws Exception {
            return ((FormViewModel_Offline) ViewModel).getController().DiscardLocalChanges();
        }

        @Override
        protected void resultReceived(FetchTaskResult<RESTCallResult<Object>> result) {

            RESTCallResult<Object> response = result.Value;

            if (result.Error != null || response == null || !response.isSuccess()) {
                _feedback.InformUser("Unable to delete offline changes");
                if (result.Error != null) {
                    _logging.Log("Module Form", "Delete Error", result.Error);
                }
                ViewModel.setIsBusy(false);
                return;
            }

            _feedback.InformUser("Local changes were discarded.");


            setResult(FormActivity.RESULT_CHANGESMADE);
            finish();
        }
    }
}
