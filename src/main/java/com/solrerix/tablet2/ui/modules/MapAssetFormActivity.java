/*
 * Shows the edit form for one business object next to a map, for either online or offline data,
 * and reports saves and navigation back to the host map activity. On first creation onCreateView
 * runs LoadForm, whose BuildForm defers the layout until the view model has fields, a business
 * modifier and the show-all flag. Meanwhile initializeNewViewModel reads the fragment arguments,
 * configures the view model and starts loading. Once built, the fields are laid out row by row in
 * a RelativeLayout and bound to the modifier, and the busy flag is cleared so they become
 * editable. Save flushes the UI, validates and calls BeginSave, and OnSaveComplete rebinds and
 * notifies OnSaveCompletedSuccessfully. The _moving and _showingPrompt flags are shared by
 * navigation, closing and the unsaved-changes dialog.
 */
package com.solrerix.tablet2.ui.modules;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.binding.BindableActivity;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.providers.ConfirmProvider;
import com.solrerix.android.core.providers.ModuleBusinessObjectDeleteProvider;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.input.validation.IRequirable;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.core.ConversionHelper;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.IActionTG;
import com.solrerix.core.business.IBusinessObjectModifier;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.rest.views.ModuleViewProvider;
import com.solrerix.tablet2.BindableFragmentActivity;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.providers.ViewInMapProvider;
import com.solrerix.tablet2.gis.ui.IHaveEnableDisableState;
import com.solrerix.tablet2.gis.ui.IRemoveFragment;
import com.solrerix.tablet2.gis.ui.MapActivity;
import com.solrerix.tablet2.gis.ui.OfflineMapActivity;
import com.solrerix.tablet2.offline.OnlineObjectController;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.providers.ViewProvider;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.modules.input.BoundDateInput;
import com.solrerix.tablet2.ui.modules.input.BoundInputBase;
import com.solrerix.tablet2.ui.modules.input.BoundLookup;
import com.solrerix.tablet2.ui.modules.input.BoundTimeInput;
import com.solrerix.tablet2.ui.modules.input.TranslationInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as a removable, enable/disable-aware panel. OnDisable asks about unsaved changes before
 * closing, and OnEnable does nothing. The concrete view model type, chosen in getNewModel, decides
 * which controller and which host activity class the casts below expect.
 */
public class MapAssetFormActivity extends BindableFragmentActivity<FormViewModel> implements IHaveEnableDisableState, IRemoveFragment {

    /**
     * Static, so it is shared by every instance. When true, BuildForm clears each field's
     * neighbour links after its left layout anchor is chosen, so vertical placement falls back to
     * absolute Y margins.
     */
    public static boolean RenderAsDescribed = false;
    /**
     * Lower bound, in dp before the 5 dp padding, for gaps measured against a neighbour. Example:
     * Top 100 under a field whose Bottom is 180 gives -80, raised to -50, then -45 dp after
     * padding.
     */
    private static final int MIN_CONTROL_MARGIN = -50;
    /**
     * Argument key for the business object URL string. It is read in both setup paths of
     * initializeNewViewModel.
     */
    public static final String EXTRA_BUSINESSOBJECTURL = "AssetUrl";
    /**
     * Argument key for the OfflineObjectKey. It is only read on the direct, non-child-view setup
     * path.
     */
    public static final String EXTRA_OFFLINE_OBJECTKEY = "OfflineKey";
    /**
     * Boolean argument read by getNewModel; an absent key reads as false, which gives the online
     * view model.
     */
    public static final String EXTRA_IS_OFFLINE = "IsOffline";
    /**
     * Serializable ModuleView argument; initializeNewViewModel reads its ModuleId without a null
     * check, so it must be present whenever arguments exist.
     */
    public static final String EXTRA_MODULE_VIEW = "ModuleView";
    /**
     * Each state maps to a layout weight for the form container: half is 0.5, expanded is 1.0 and
     * shrunken is 0.0.
     */
    public enum ShrinkageState {half, expanded, shrunken}
    /**
     * Public and applied again at the end of BindButtons, so a state set before the view is
     * created decides the starting weight.
     */
    public ShrinkageState CurrentState = ShrinkageState.half;
    /**
     * Called after the user agrees to close in OnDisable; it may be left null.
     */
    public IAction OnClose;
    /**
     * Receives the business object (online) or the offline key, plus whether CompletionDate has a
     * value, after each successful save. OnSaveComplete calls it without a null check, so it must
     * be set before any save finishes.
     */
    public IActionTG<Object, Boolean> OnSaveCompletedSuccessfully = null;

    @Inject
    OfflineObjectKeyRepository _offlineObjectKeyRepository;

    @Inject private transient ModuleViewProvider _moduleViewProvider;
	@Inject private ModuleBusinessObjectDeleteProvider _deleteProvider;
	@Inject private ViewInMapProvider _viewInMapProvider;
	@Inject private ViewProvider _viewProvider;
	@Inject private FormProvider _formProvider;
	@Inject private ConfirmProvider _prompts;
	@Inject private FeedbackService _feedback;
	@Inject private ModuleFormBehavior_AffectsOtherProperties _affectsOtherProperties;
	@Inject private DocumentsComposite _documents;
	@Inject private LoggingService _logging;
    /**
     * Assigned only during a fresh onCreateView; BuildForm clears it and refills it with every
     * laid-out field view.
     */
    RelativeLayout _fieldContainer;
    /**
     * Only the views that are BoundInputBase, rebuilt on each BuildForm pass. Validation,
     * read-only updates, flushing UI values and mark-complete all iterate this list.
     */
    ArrayList<BoundInputBase> _boundFields = new ArrayList<BoundInputBase>();
    /**
     * Mark-complete button; BindForm and the completion property handler dim and disable it while
     * CompletionDate has a value.
     */
    private View _markComplete;
    /**
     * CompletionDate inputs found by the latest BindForm. The completion property handler reads
     * this field at call time, so reassigning it keeps the handler current.
     */
    private ArrayList<IRequirable> _requirableFields = new ArrayList<>();
    /**
     * Controller that already carries the completion property handler. BindForm compares against
     * it so repeated binds after saves or refreshes do not stack handlers.
     */
    private Object _completionHandlerController;
    boolean viewFadedIn;

    /**
     * Property name to value pairs written into the modifier after each build. When non-null they
     * also stop form defaults from being applied to new objects.
     */
    private HashMap<String, String> StartupValues;

    /**
     * Only a fresh creation, with no saved state, finds the field container, loads the form and
     * wires the buttons. A restored instance returns the inflated view without any of that.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.map_activity_form, container, false);

        // BuildForm reads this later to decide whether to clear HasChanges after binding.
        isBeingRestored = (savedInstanceState != null);
        if (savedInstanceState == null) {
            super.onInitialCreation(savedInstanceState);
            _fieldContainer = (RelativeLayout) v.findViewById(R.id.fieldcontainer);
            LoadForm();
            BindButtons(v);
        }
        return v;
    }

    /**
     * Wires every toolbar button, binds enabled and visible states to view model properties, and
     * applies CurrentState to the form container weight.
     */
    private void BindButtons(View v) {
        MapAssetFormActivity instance = this;
        v.findViewById(R.id.save).setOnClickListener(v1 -> {
            instance.Save(false);
        });
        v.findViewById(R.id.NextAsset).setOnClickListener(v1 -> instance.OnMoveNext());
        v.findViewById(R.id.PreviousAsset).setOnClickListener(v1 -> instance.OnMovePrevious());
        // Offline forms hand the offline controller to the documents composite, online forms the
        // business object; getBusinessObject throws when offline, so the branch order matters.
        v.findViewById(R.id.camera).setOnClickListener(v1 -> {
            if (instance.ViewModel.getUseOfflineData()){
                instance._documents.AddPictureFromCamera(((FormViewModel_Offline)instance.ViewModel).getController(), instance.ViewModel);
            }else{
                instance._documents.AddPictureFromCamera(instance.getBusinessObject(), instance.ViewModel);
            }
        });
        v.findViewById(R.id.documents).setOnClickListener(v1 -> {
            if (ViewModel.getUseOfflineData()){
                instance._documents.EnsureOpen(((FormViewModel_Offline)instance.ViewModel).getController(), instance.ViewModel);
            }else{
                instance._documents.EnsureOpen(getBusinessObject(), instance.ViewModel);
            }
        });

        // The container's params are copied into LinearLayout params, so the container must sit in
        // a LinearLayout for the weight changes below to take effect.
        final View formContainer = v.findViewById(R.id.form_container);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(formContainer.getLayoutParams());
        lp.weight = 0.50f;
        formContainer.setLayoutParams(lp);

        // Expander, normaler and shrinker each record the new state and set the weight to 1.0, 0.5
        // or 0.0 on the existing params.
        v.findViewById(R.id.expander).setOnClickListener(v12 -> {
            instance.CurrentState = ShrinkageState.expanded;
            LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) formContainer.getLayoutParams();
            lp1.weight = 1.0f;
            formContainer.setLayoutParams(lp1);
        });
        v.findViewById(R.id.normaler).setOnClickListener(v13 -> {
            instance.CurrentState = ShrinkageState.half;
            LinearLayout.LayoutParams lp12 = (LinearLayout.LayoutParams) formContainer.getLayoutParams();
            lp12.weight = 0.50f;
            formContainer.setLayoutParams(lp12);
        });
        v.findViewById(R.id.shrinker).setOnClickListener(v14 -> {
            instance.CurrentState = ShrinkageState.shrunken;
            LinearLayout.LayoutParams lp13 = (LinearLayout.LayoutParams) formContainer.getLayoutParams();
            lp13.weight = 0.0f;
            formContainer.setLayoutParams(lp13);
        });
        // Stamps the current date into the CompletionDate input and the time-only value into
        // CompletionTime, then saves. It casts those fields to BoundDateInput and BoundTimeInput,
        // so the forms must bind those property names with those input types.
        _markComplete = v.findViewById(R.id.mark_complete);
        _markComplete.setOnClickListener(v15 -> {
            Calendar cal = Calendar.getInstance();
            Date d = new Date(cal.getTimeInMillis());
            for (BoundInputBase fieldToSet : instance._boundFields) {
                if (TextUtils.equals(fieldToSet.FormFieldDetail.PropertyName, "CompletionDate")) {
                    ((BoundDateInput)fieldToSet).SetValue(d);
                } else if (TextUtils.equals(fieldToSet.FormFieldDetail.PropertyName, "CompletionTime")) {
                    ((BoundTimeInput)fieldToSet).SetValue(HelperMethods.GetCurrentTimeWithNoDate());
                }
            }
            // Goes through the same busy, blocking-action and validation checks as the Save
            // button.
            instance.Save(false);
        });
        // Next and Previous follow IsBusy and Save follows HasChanges; the third argument is true
        // only for the two IsBusy bindings.
        bindEnabled(v, R.id.NextAsset, true, FormViewModel.IsBusyProperty);
        bindEnabled(v, R.id.PreviousAsset, true, FormViewModel.IsBusyProperty);
        bindEnabled(v, R.id.save, false, FormViewModel.HasChangesProperty);
        bindVisibility(v, R.id.save, FormViewModel.CanSaveProperty);
        bindVisibility(v, R.id.mark_complete, FormViewModel.CanEditProperty);
        bindVisibility(v, R.id.documents, FormViewModel.CanAttachDocumentsProperty);
        bindVisibility(v, R.id.camera, FormViewModel.CanAttachDocumentsProperty);

        // The loading indicator stays visible as long as the view model reports busy.
        bindVisibility(v, R.id.loading, FormViewModel.IsBusyProperty);
        // Overrides the 0.5 weight set above with the weight for CurrentState. For example, a
        // fragment whose state was set to expanded starts at weight 1.0.
        LinearLayout.LayoutParams stateLp = (LinearLayout.LayoutParams) formContainer.getLayoutParams();
        switch (CurrentState) {
            case shrunken:
                stateLp.weight = 0.0f;
                break;
            case expanded:
                stateLp.weight = 1.0f;
                break;
            case half:
                stateLp.weight = 0.50f;
                break;
        }
        formContainer.setLayoutParams(stateLp);
    }

    private boolean isBeingRestored = false;
    private boolean shouldImmediatelySave = false;

    /**
     * Does nothing when there are no arguments. Module 48 takes an asynchronous child-view path;
     * every other module configures the view model directly and starts loading.
     */
    @Override
    protected void initializeNewViewModel(final FormViewModel viewModel) {
        Bundle b = getArguments();
        if(b != null)
        {
            ModuleView moduleView = (ModuleView) b.getSerializable(EXTRA_MODULE_VIEW);

            // For module 48 the child views are fetched from the view's ItemsUrl, and the child
            // with ModuleId 14 drives the form instead. The early return means the offline key
            // argument is never applied on this path.
            if(moduleView.ModuleId == 48){

                new RESTTask<ArrayList<ModuleView>>(getActivity()) {

                    @Override
                    protected RESTCallResult<ArrayList<ModuleView>> Get() throws Exception {
                        return _moduleViewProvider.GetChildrenFor(moduleView.ItemsUrl);
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ModuleView>>> data) {
                        // An exception is logged and reported, while an unsuccessful call is only
                        // reported; either way the view model is left unconfigured and never
                        // loads.
                        if (data.Error != null) {
                            _feedback.InformUser("There was an error fetching child tabs. See log for details.");
                            _logging.Log("Module Form", "Fetching Grid", data.Error);
                            return;
                        }
                        if (!data.Value.isSuccess()) {
                            _feedback.InformUser("There was an error fetching child tabs. See log for details.");
                            return;
                        }
                        // If no child view has ModuleId 14, the user is told and loading stops
                        // here.
                        ModuleView businessObjectModuleView = Linq.FirstOrNull(data.Value.Content, moduleView1 -> moduleView1.ModuleId == 14);
                        if (businessObjectModuleView == null) {
                            _feedback.InformUser("The view that was used to enter the map doesn't support");
                            return;
                        }

                        // The URL comes from the arguments, but the module id and view come from
                        // the child view, and all are set before EnsureDataLoaded starts the load.
                        ViewModel.setBusinessObjectURL(getArguments().getString(EXTRA_BUSINESSOBJECTURL));
                        ViewModel.setModuleID(businessObjectModuleView.ModuleId);
                        ViewModel.setView(businessObjectModuleView);

                        //continue with the standard process...
                        ViewModel.EnsureDataLoaded();
                    }

                }.executeInParallel();

                return;
            }

            // URL and offline key are optional here; only the keys that are present get copied
            // into the view model.
            if(getArguments().containsKey(EXTRA_BUSINESSOBJECTURL)) {
                ViewModel.setBusinessObjectURL(getArguments().getString(EXTRA_BUSINESSOBJECTURL));
            }
            if(getArguments().containsKey(EXTRA_OFFLINE_OBJECTKEY)) {
                viewModel.setOfflineKey((OfflineObjectKey)getArguments().get(EXTRA_OFFLINE_OBJECTKEY));
            }

            viewModel.setModuleID(moduleView.ModuleId);
            viewModel.setView(moduleView);

            //now do the standard thing...
            viewModel.EnsureDataLoaded();
        }

    }
    /**
     * BuildForm only registers a deferred callback, so it can run before the handlers below are
     * attached; the layout itself happens once the awaited values arrive.
     */
    private void LoadForm() {
        BuildForm();
        MapAssetFormActivity instance = this;
        // Before the view model's no-data-loss check runs, every bound input pushes its on-screen
        // value into the business layer, so pending edits are counted.
        ViewModel.setOnBeforeEnsureNoDataLoss(() -> {
            instance.EnsureCurrentUIValuesAreSavedToBusinessLayer();
        });

        // A critical error ends the host activity with result code 666.
        ViewModel.setOnCriticalError(() -> {
                instance.getActivity().setResult(666);
                instance.getActivity().finish();
        });
        // Editability changes recompute each field's business read-only state; busy changes toggle
        // the form-state read-only flag on every field.
        ViewModel.addPropertyChangedHandler(FormViewModel.CanEditProperty, (propertyDef, value) -> instance.UpdateReadOnly());
        ViewModel.addPropertyChangedHandler(FormViewModel.IsBusyProperty, (propertyDef, value) ->  instance.Form_BusyChanged(value));

        // A restored form reloads its data; a new one stays busy until the form is built
        if(isBeingRestored) {
            ViewModel.EnsureDataLoaded();
        } else {
            // While busy, Form_BusyChanged keeps fields read-only; BuildForm clears the flag once
            // binding is done.
            ViewModel.setIsBusy(true);
        }
    }
    /**
     * Busy true makes every bound field read-only from form state, and busy false releases that
     * flag only. Business read-only is tracked separately by UpdateReadOnly.
     */
    private void Form_BusyChanged(boolean newValue){
        MarkFieldsReadOnlyFromFormState(newValue);
    }

    @Override
    protected Class<FormViewModel> getTypeForReflection() {
        return FormViewModel.class;
    }

    /**
     * Requires non-null arguments; EXTRA_IS_OFFLINE alone picks between the offline and online
     * view model types.
     */
    @Override
    public FormViewModel getNewModel() {
        Bundle b = getArguments();
        if(b.getBoolean(EXTRA_IS_OFFLINE)){
            return new FormViewModel_Offline();
        } else {
            return new FormViewModel_Online();
        }
    }

    /**
     * The body runs from awaitValuesFor(...).Then, once fields, business modifier and show-all
     * flag have values. It lays out views, applies startup values and defaults, binds, then clears
     * busy.
     */
    private void BuildForm() {
        MapAssetFormActivity instance = this;
        ViewModel.awaitValuesFor(FormViewModel.FieldsProperty, FormViewModel.BusinessModifierProperty, FormViewModel.CanUseShowAllProperty)
                .Then(() -> {
                    // Clearing first keeps a second pass from duplicating views or stale bound
                    // fields.
                    instance._boundFields.clear();
                    instance._fieldContainer.removeAllViews();

                    // Fragment is no longer connected to an Activity
                    if (instance.getActivity() == null) {
                        return;
                    }
                    try{
                        // Produces one TranslationInfo per form field, carrying its view, designed
                        // coordinates, edges and neighbour links.
                        TranslationList translations = new TranslationList(
                                instance.getActivity(),
                                instance.ViewModel.getFields(),
                                instance.ViewModel.getUseOfflineData(),
                                instance.ViewModel.getModuleID(),
                                instance.ViewModel.getCanUseShowAll(),
                                instance.ViewModel,
                                instance.ViewModel.getVersion());

                        //we're going to group by row (to make sure we get the Y values exactly right), then by X, linking the ones that are left to right, then addressing the ones above
                        ArrayList<TranslationInfo> unprocessedTranslations = Linq.ToArrayList(translations);
                        ArrayList<TranslationInfo> rowWork = null;
                        // Sorting by Y makes the first unprocessed item the topmost, which seeds
                        // each row.
                        Linq.Sort(unprocessedTranslations, item -> item.Y );
                        while (unprocessedTranslations.size() > 0){
                            TranslationInfo currentFirst = unprocessedTranslations.get(0);
                            // Each pass removes the seed's row. Progress depends on FieldIsOnMyRow
                            // matching the seed itself; an empty match would leave the list
                            // unchanged and repeat forever.
                            rowWork = Linq.Where(unprocessedTranslations, item -> currentFirst.FieldIsOnMyRow(item));
                            unprocessedTranslations.removeAll(rowWork);
                            // Within a row, fields are placed left to right by X.
                            Linq.Sort(rowWork, item -> item.X );
                            while(!rowWork.isEmpty()) {
                                TranslationInfo currentItem = rowWork.get(0);
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)currentItem.View.getLayoutParams();
                                //find the item that ends just above this one and is left-aligned with it...
                                TranslationInfo directlyAboveMe = Linq.FirstOrNull(translations, item -> item != currentItem && item.Bottom <= currentItem.Top + 35 && item.Bottom >= currentItem.Top - 35 && item.Left <= currentItem.Left + 5 && item.Left >= currentItem.Left - 5 );
                                // Inheriting the left neighbour of the field above keeps a stacked
                                // column anchored to the same field on its left; otherwise the
                                // field's own left neighbour is used.
                                if (directlyAboveMe != null && directlyAboveMe.FieldToMyLeft != null) {
                                    currentItem.FieldToMyLeftForLayout = directlyAboveMe.FieldToMyLeft;
                                }
                                else {
                                    currentItem.FieldToMyLeftForLayout = currentItem.FieldToMyLeft;
                                }

                                if (RenderAsDescribed) {
                                    currentItem.FieldToMyLeft = null;
                                    currentItem.FieldToMyRight = null;
                                    currentItem.FieldAboveMe = null;
                                    currentItem.FieldBelowMe = null;
                                }

                                //Set relative to left if there is an item to the left, otherwise set relative to the parent
                                int leftMargin = currentItem.X;
                                int topMargin = currentItem.Y;
                                // With no left anchor the field is placed from the container's
                                // left edge by its absolute X.
                                if (currentItem.FieldToMyLeftForLayout == null) {
                                    layoutParams.addRule(RelativeLayout.ALIGN_LEFT);
                                    leftMargin = currentItem.X;
                                }
                                else {
                                    layoutParams.addRule(RelativeLayout.RIGHT_OF, currentItem.FieldToMyLeftForLayout.View.getId());
                                    // Horizontal gap to the anchor's right edge, floored at
                                    // MIN_CONTROL_MARGIN. Example: Left 300 and anchor Right 280
                                    // give 20, which becomes 25 dp after padding.
                                    leftMargin = Math.max(currentItem.Left - currentItem.FieldToMyLeftForLayout.Right, MIN_CONTROL_MARGIN);
                                }

                                // Vertical placement works the same way: absolute Y without a
                                // field above, otherwise the gap below it, floored at
                                // MIN_CONTROL_MARGIN.
                                if (currentItem.FieldAboveMe == null) {
                                    layoutParams.addRule(RelativeLayout.ALIGN_TOP);
                                    topMargin = currentItem.Y;
                                }
                                else {
                                    layoutParams.addRule(RelativeLayout.BELOW, currentItem.FieldAboveMe.View.getId());
                                    topMargin = Math.max(currentItem.Top - currentItem.FieldAboveMe.Bottom, MIN_CONTROL_MARGIN);
                                }

                                // Negative left margins become 0, so the -50 floor only ever takes
                                // effect vertically.
                                if (leftMargin < 0)
                                    leftMargin = 0;

                                // Adds 5 dp padding to both margins before converting dp to
                                // pixels; right and bottom margins stay 0.
                                layoutParams.setMargins(AndroidHelperMethods.GetPixelsFromDPI(instance.getActivity(), 5 + leftMargin), AndroidHelperMethods.GetPixelsFromDPI(instance.getActivity(), 5 + topMargin), 0, 0);
                                instance._fieldContainer.addView(currentItem.View);
                                // Views that are not BoundInputBase are laid out but are never
                                // bound, validated or flushed.
                                if (currentItem.View instanceof BoundInputBase) {
                                    instance._boundFields.add((BoundInputBase)currentItem.View);
                                }

                                rowWork.remove(currentItem);
                            }
                        }
                        // Fades the freshly built container in over 750 ms; the end listener pins
                        // alpha at 1.
                        instance._fieldContainer.setAlpha(0f);
                        instance._fieldContainer.animate().setDuration(750).alpha(1f).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                instance._fieldContainer.setAlpha(1f);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    } catch (Exception ex){
                        instance._feedback.InformUser("There was an unexpected error while trying to build the form. See log for details.");
                        instance._logging.Log("Module Form", "Building Form", ex);
                        throw new RuntimeException(ex);
                    }

                    // Startup values are written into the modifier before BindForm so the inputs
                    // show them once bound.
                    IBusinessObjectModifier modifier = instance.ViewModel.getBusinessModifier();
                    if(StartupValues != null){
                        for(Map.Entry<String,String> value :  StartupValues.entrySet()){
                            modifier.setPropertyValue(value.getKey(), value.getValue());
                        }
                    }
                    instance.BindForm();
                    instance.UpdateReadOnly();

                    // Application default
                    if(StartupValues == null && modifier.getIsAdd()){
                        for(BoundInputBase toRet : instance._boundFields){
                            toRet.ApplyFormDefault();
                        }
                    }

                    // On a fresh form, values set during the build are not treated as user
                    // changes; a restored form keeps its HasChanges flag.
                    if(!instance.isBeingRestored){
                        instance.ViewModel.setHasChanges(false);
                    }

                    // Clearing busy fires Form_BusyChanged, which releases the form-state
                    // read-only flag on every field, then an optional immediate save runs.
                    instance.ViewModel.setIsBusy(false);
                    if (shouldImmediatelySave){
                        instance.Save(false);
                    }
                });
    }

    // Bind controls on the screen in the view to the data in the BO
    private void BindForm() {
        boolean hasInvalidValueLookup = false;
        // The invalid manual-entry marking and the affects-other-properties behaviour exist only
        // for online view models.
        if (ViewModel.getUseOnlineData()){
            hasInvalidValueLookup = ((FormViewModel_Online)ViewModel).getInvalidValueLookupManualEntryProperty() != null;
            _affectsOtherProperties.Init(((FormViewModel_Online)ViewModel), _boundFields);
        }

        //init the markcompleted handler, reset complete if the completion date or time changes
        ArrayList<IRequirable> requirableFields = new ArrayList<>();

        // Every field is rebound to the current modifier. A lookup whose property matches the
        // invalid manual-entry property is also marked with the rejected value.
        for (BoundInputBase toBind : _boundFields){
            toBind.Bind(ViewModel.getBusinessModifier());
            if (hasInvalidValueLookup && toBind.FormFieldDetail.isValueLookup()) {

                FormViewModel_Online onlineVM = ((FormViewModel_Online)ViewModel);
                if (toBind.FormFieldDetail.PropertyName.equals(onlineVM.getInvalidValueLookupManualEntryProperty())) {
                    ((BoundLookup) toBind).MarkInvalidManualEntry(onlineVM.getInvalidValueLookupManualEntryValue());
                }
            }

            // A CompletionDate input joins the requirable list. If it already holds a value,
            // mark-complete is disabled and dimmed, and an offline host is told the key is
            // complete.
            if (TextUtils.equals(toBind.FormFieldDetail.PropertyName, "CompletionDate")) {
                requirableFields.add((BoundDateInput)toBind);
                if (((BoundDateInput) toBind).hasValue()) {
                    _markComplete.setEnabled(false);
                    _markComplete.setAlpha(0.3f);
                    if (ViewModel.getUseOfflineData()) {
                        ((OfflineMapActivity) getActivity()).MarkComplete(ViewModel.getOfflineKey(), true);
                    }
               }
            }
        }
        MapAssetFormActivity instance = this;
        // The list is replaced on every bind so the already attached handler sees the current
        // inputs.
        _requirableFields = requirableFields;
        // The same controller as last time means its handler is already attached. Save and refresh
        // call BindForm again, and this return prevents a second handler.
        Object controller = ViewModel.getUseOnlineData() ? ((FormViewModel_Online)ViewModel).getController() : ((FormViewModel_Offline)ViewModel).getController();
        if (controller == _completionHandlerController) { return; }
        _completionHandlerController = controller;
        // The online and offline handlers do the same thing. On a CompletionDate (any case) or
        // CompletionTime (exact case) set, the button is dimmed and disabled if any requirable
        // field has a value, and restored to full opacity otherwise.
        if (ViewModel.getUseOnlineData()){
            ((FormViewModel_Online)ViewModel).getController().addPropertySetHandler((property, value) -> {
                if (property.equalsIgnoreCase("CompletionDate") || property.equals("CompletionTime")) {
                    boolean allSet = true;
                    for (IRequirable field: instance._requirableFields) {
                        if (field.hasValue()) {
                            allSet = false;
                            break;
                        }
                    }
                    if(!allSet){
                        instance._markComplete.setEnabled(false);
                        instance._markComplete.setAlpha(0.3f);
                    } else {
                        instance._markComplete.setEnabled(true);
                        instance._markComplete.setAlpha(1f);
                    }
                }
            });

        } else{
            ((FormViewModel_Offline)ViewModel).getController().addPropertySetHandler((property, value) -> {
                if (property.equalsIgnoreCase("CompletionDate") || property.equals("CompletionTime")) {
                    boolean allSet = true;
                    for (IRequirable field: instance._requirableFields) {
                        if (field.hasValue()) {
                            allSet = false;
                            break;
                        }
                    }
                    if(!allSet){
                        instance._markComplete.setEnabled(false);
                        instance._markComplete.setAlpha(0.3f);
                    } else {
                        instance._markComplete.setEnabled(true);
                        instance._markComplete.setAlpha(1f);
                    }
                }
            });
        }
    }

    //A field is read-only when the form can't be edited or the online controller marks it dynamically read-only
    private void UpdateReadOnly() {
        // The dynamic read-only list exists only online with a controller. A field becomes
        // read-only when the form cannot be edited or its property is in that list.
        if(_boundFields == null) { return;}
        boolean canEdit = ViewModel.getCanEdit();
        ArrayList<String> dynamicallyReadOnlyProperties = null;
        if(ViewModel.getUseOnlineData()){
            OnlineObjectController controller = ((FormViewModel_Online)ViewModel).getController();
            if(controller != null){
                dynamicallyReadOnlyProperties = controller.getPropertiesThatAreDynamicallyReadonly();
            }
        }
        for(BoundInputBase field : _boundFields){
            boolean dynamicallyReadOnly = (dynamicallyReadOnlyProperties != null && dynamicallyReadOnlyProperties.contains(field.FormFieldDetail.PropertyName));
            field.setReadOnlyFromBusiness(!canEdit || dynamicallyReadOnly);
        }
    }

    /**
     * Only valid online; offline view models make it throw, so every caller checks
     * getUseOfflineData first.
     */
    private ModuleBusinessObject getBusinessObject(){
        if (ViewModel.getUseOfflineData()){
            throw new RuntimeException();
        }
        return ((FormViewModel_Online)ViewModel).getController().getBusinessObject();
    }

    //Validate the current UI values and begin saving
    private void Save(boolean isManual) {
        // A busy form ignores the request silently, while blocking actions get a message. UI
        // values are flushed before validation so BeginSave sees the latest text.
        if(ViewModel.getIsBusy()) { return; }
        if(ViewModel.getHasBlockingActions()){
            _feedback.InformUser("The form is busy, please try again in a few seconds.");
            return;
        }
        EnsureCurrentUIValuesAreSavedToBusinessLayer();
        if(!IsValid()) { return; }
        ViewModel.BeginSave(OnSaveComplete);
    }
    /**
     * A failed save does nothing. A successful one rebinds, refreshes read-only state and reports
     * whether CompletionDate converts to a non-null Date; for example, a null date reports false.
     */
    IActionT<Boolean> OnSaveComplete = new IActionT<Boolean>() {
        @Override
        public void Do(Boolean saved) {
            if(!saved){ return;}
            BindForm();
            UpdateReadOnly();
            _feedback.InformUser("Save Complete");
            if(ViewModel.getUseOnlineData()){
                Date completionDate = (Date) ConversionHelper.CovertValueToType(getBusinessObject().getPropertyValue("CompletionDate"), Date.class);
                OnSaveCompletedSuccessfully.Do(getBusinessObject(), completionDate == null? false: true);
            } else {
                Date completionDate = (Date) ConversionHelper.CovertValueToType(((FormViewModel_Offline)ViewModel).getController().getPropertyValue("CompletionDate"), Date.class);
                OnSaveCompletedSuccessfully.Do(ViewModel.getOfflineKey(), completionDate == null? false: true);
            }
        }
    };

    /**
     * Set while a next or previous move is pending. It blocks repeat taps, lets OnDisable skip its
     * prompt, and is cleared by the move callback or by the No button.
     */
    private boolean _moving = false;
    private void OnMoveNext() {
        if(_moving) { return; }
        _moving = true;
        MapAssetFormActivity instance = this;
        // After confirmation the host map activity moves on from this object, using the AutoNumber
        // online or the offline key offline.
        PromptAboutChangesIfWeHaveSome("There are unsaved changes. Are you sure you want to continue and lose all changes?", () -> {

            if (instance.ViewModel.getUseOnlineData()){
                ((MapActivity)(instance.getActivity())).MoveToNextInlineAsset(instance.getBusinessObject().getAutoNumber());
            } else {
                ((OfflineMapActivity)(instance.getActivity())).MoveToNextInlineAsset(instance.ViewModel.getOfflineKey());
            }
            instance._moving = false;
        });
    }
    private void OnMovePrevious() {
        if(_moving) { return; }
        _moving = true;
        MapAssetFormActivity instance = this;
        PromptAboutChangesIfWeHaveSome("There are unsaved changes. Are you sure you want to continue and lose all changes?", () -> {
            if(instance.ViewModel.getUseOnlineData()){
                ((MapActivity)(instance.getActivity())).MoveToPreviousInlineAsset(instance.getBusinessObject().getAutoNumber());
            } else {
                ((OfflineMapActivity)(instance.getActivity())).MoveToPreviousInlineAsset(instance.ViewModel.getOfflineKey());
            }
            instance._moving = false;
        });
    }

    /**
     * Read-only fields are skipped. Because put overwrites, each field keeps only its last failing
     * result. Up to three messages are joined by CRLF; for example, five invalid fields show three
     * lines. HashMap order decides which field gets focus.
     */
    private boolean IsValid() {
        final HashMap<BoundInputBase, ValidationResult> invalidResults = new HashMap<>();
        for (BoundInputBase<?> item : _boundFields)
            if (!item.getReadOnly())
                for (ValidationResult vr : Linq.Where(item.Validate(), r -> !r.isValid()))
                    invalidResults.put(item, vr);

        if (invalidResults.size() > 0) {

            String message = "";
            int position = 0;
            for (BoundInputBase group : invalidResults.keySet()) {
                ValidationResult res = invalidResults.get(group);
                if (position == 0) {
                    group.requestFocus();
                    group.clearFocus();
                }
                else if (position > 0)
                    message += "\r\n";

                message += res.getMessage();

                position++;
                if (position == 3) {
                    break;
                }
            }
            _feedback.InformUser(message);
            return false;
        }
        return true;
    }

    /**
     * Applies the busy flag to the form-state read-only flag of every bound field.
     */
    private void MarkFieldsReadOnlyFromFormState(boolean busy) {
        for (BoundInputBase field : _boundFields) {
            field.setReadOnlyFromFormState(busy);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewModel.StoreCategoryCode();
    }

    /**
     * Keeps a single unsaved-changes dialog open. A call made while it is showing returns without
     * running its callback.
     */
    private boolean _showingPrompt = false;
    /**
     * Result code 200, back-pressed, or a true refresh extra triggers the refresh path. Any other
     * result goes to the documents composite, and only if it claims the request.
     */
    public void ActivityResult(int requestCode, int resultCode, final Intent result) {
        if(resultCode != 200
                && resultCode != BindableActivity.ON_BACK_PRESSED
                && (result==null || !result.hasExtra("refresh") || !result.getBooleanExtra("refresh", false))) {
            if (_documents.WillHandleOnActivityResult(requestCode, resultCode)) {
                Uri newDoc = null;
                // Adding an existing document takes its URI from the result data. Other
                // non-cancelled results use the document URI stored in the view model, and the
                // method returns if either source is missing.
                if (requestCode == DocumentsPopup.DOCUMENT_ADDEXISTING && resultCode != Activity.RESULT_CANCELED) {
                    if (result == null) { return; }
                    newDoc = result.getData();
                } else if(resultCode != Activity.RESULT_CANCELED) {
                    if(ViewModel.getDocumentUri() == null){ return;}
                    newDoc = Uri.parse(ViewModel.getDocumentUri());
                }

                // A cancelled request 0 stops here; other cancelled requests still reach the
                // handler with a null URI.
                if(requestCode == 0 && resultCode == Activity.RESULT_CANCELED){
                    return;
                }

                if(ViewModel.getUseOfflineData()) {
                    _documents.HandleOnActivityResult(requestCode, resultCode, newDoc, ((FormViewModel_Offline) ViewModel).getController(), ViewModel);
                } else {
                    _documents.HandleOnActivityResult(requestCode, resultCode, newDoc, getBusinessObject(), ViewModel);
                }
            }
        } else {
            // The refresh path marks parents for refresh and reports changes to the host; online
            // data is reloaded and rebound, then child counts are refreshed.
            ViewModel.setParentObjectsNeedRefresh(true);
            getActivity().setResult(FormActivity.RESULT_CHANGESMADE);
            MapAssetFormActivity instance = this;
            if (ViewModel instanceof FormViewModel_Online) {
                ((FormViewModel_Online) ViewModel).Refresh(() -> instance.BindForm());
            }
            ViewModel.RefreshChildCounts();
        }


        // Once the add button was hit, this result is passed to the host activity and it finishes,
        // whichever branch ran above.
        if (ViewModel.getAddButtonWasHit()){
            getActivity().setResult(resultCode, result);
            getActivity().finish();
        }
    }

    /**
     * Pushes each input's on-screen value into the business layer. It is used before saves, state
     * saving and the view model's data-loss check.
     */
    private void EnsureCurrentUIValuesAreSavedToBusinessLayer() {
        for (BoundInputBase field : _boundFields) {
            field.EnsureCurrentUIValueIsSavedToBusinessLayer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        EnsureCurrentUIValuesAreSavedToBusinessLayer();
        super.onSaveInstanceState(outState);
    }
        /**
         * During navigation the form is disabled at once without a prompt. Otherwise, after
         * confirmation or when there are no changes, OnComplete runs and then OnClose; answering
         * No runs neither.
         */
        @Override
    public void OnDisable(IActionT<Boolean> OnComplete) {
        if(_moving){
            OnComplete.Do(true);
            return;
        }
        MapAssetFormActivity instance = this;
        PromptAboutChangesIfWeHaveSome("Are you sure you want to close the form? You will lose all unsaved changes.", () -> {
            if(OnComplete != null) { OnComplete.Do(true);}
            if(instance.OnClose != null){ instance.OnClose.Do();}
        });
    }

    /**
     * With no changes the callback runs directly, with no null check on this path. Yes clears the
     * prompt flag and then runs the callback; No clears both the prompt and moving flags.
     */
    public void PromptAboutChangesIfWeHaveSome(String promptStr, IAction yesWasHit){
        if(_showingPrompt){
            return;
        }
        if(ViewModel.getHasChanges()){
            _showingPrompt = true;
            AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
            a.setTitle("Solrerix");
            a.setMessage(promptStr);
            MapAssetFormActivity instance = this;
            a.setPositiveButton("Yes", (dialog, which) -> {
                instance._showingPrompt = false;
                if (yesWasHit != null) {
                    yesWasHit.Do();
                }
            });
            a.setNegativeButton("No", (dialog, which) -> {
                instance._showingPrompt = false;
                dialog.dismiss();
                instance._moving = false;
            });
            a.show();
        } else {
            yesWasHit.Do();
        }
    }

    /**
     * Re-enabling the form needs no work here.
     */
    @Override
    public void OnEnable() {

    }
}
