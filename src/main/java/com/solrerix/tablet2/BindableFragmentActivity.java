/*
 * Serves as a base fragment that owns one view model and wires Android widgets to its properties
 * and commands. On creation it either restores the model from the saved bundle under the key "VM"
 * or builds a new one by reflection. It then gives the model a callback that returns the hosting
 * activity. Most bind methods push the current property value to the widget once, then register a
 * property-changed handler that keeps the widget in step; two-way bindings also send user edits
 * back through property setters. Menu commands are kept in a map keyed by item id and run from
 * onOptionsItemSelected, so ViewModel must be set by onInitialCreation before any bind call.
 */
package com.solrerix.tablet2;

import android.app.Application;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.binding.AndroidViewModel;
import com.solrerix.android.core.binding.BoundCommand;
import com.solrerix.android.core.ui.DataPager;
import com.solrerix.core.binding.BindableCommand;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.rest.ITokenProvider;
import com.solrerix.tablet2.ui.RoboFragment;

import java.io.Serializable;
import java.util.HashMap;

/**
 * ViewModelType must have a public parameterless constructor, because getNewModel builds it by
 * reflection; the model is also read from and cast out of a Bundle as a Serializable.
 */
public abstract class BindableFragmentActivity<ViewModelType extends AndroidViewModel> extends RoboFragment
{
    //The view model class, instantiated through its parameterless constructor.
    protected abstract Class<ViewModelType> getTypeForReflection();
    /**
     * Set once by onInitialCreation. Every bind and setVisibilityOf helper dereferences it, so
     * binding before creation fails.
     */
    public ViewModelType ViewModel;

    public static int ON_BACK_PRESSED = 263;
    @Inject private ITokenProvider _tokenProvider;

    @Inject
    Application _application;

    //region Lifecycle
    protected void onInitialCreation(Bundle bundle)
    {
        // The subclass calls this in place of onCreate, so the superclass creation step runs here
        // before the model exists.
        super.onCreate(bundle);
        // A saved state without the "VM" entry is handled like a first creation, so a new model is
        // built.
        boolean viewModelRetained = bundle != null && bundle.containsKey("VM");

        if (viewModelRetained) {
            ViewModel = (ViewModelType)bundle.getSerializable("VM");
        }
        else
        {
            ViewModel = getNewModel();
        }

        // This is registered on restored and new models alike, so the model can reach the current
        // activity even after it was deserialized.
        ViewModel.setOnActivityNeeded(() -> BindableFragmentActivity.this.getActivity());

        // This runs only for a new model, so a restored model keeps its saved state instead of
        // being re-initialized; it also runs after the activity callback is set, so initialization
        // can already use it.
        if (!viewModelRetained)
            initializeNewViewModel(ViewModel);
    }

    /**
     * This is a hook with an empty default; override it to seed a new model. It is called at most
     * once for each created model and never for a restored one.
     */
    protected void initializeNewViewModel(ViewModelType viewModel) {

    }

    public ViewModelType getNewModel()
    {
        try {
            // getConstructor() only finds a public no-argument constructor; a private or
            // parameterized one ends in the NoSuchMethodException branch.
            return getTypeForReflection().getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("ViewModel must have parameterless constructor.",e);
        }catch(Exception ex2){
            // Any other reflective failure, such as an abstract class or a constructor that
            // throws, is rethrown unchecked, so creation cannot continue with a null model.
            throw new RuntimeException(ex2);
        }
    }
    //endregion



    //region Binding

    protected void bind(final EditText editText, final PropertyDef<String> property)
    {
        editText.setText(ViewModel.runPropertyGetter(property));
        // The equality check stops the handler from rewriting identical text. When the setter
        // below raises a change event, this avoids a setText, a new onTextChanged and a repeated
        // set.
        ViewModel.addPropertyChangedHandler(property, (p, obj)-> {
            if (!editText.getText().toString().equals(obj)) editText.setText((String)obj);
        });
        // A property without a setter gets one-way binding: model changes reach the field, but
        // typing is never written back.
        if (ViewModel.propertyHasSetter(property))
        {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // Each keystroke writes the full current text, not the changed range, into the
                    // property.
                    ViewModel.runPropertySetter(property, charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
    }

    /**
     * This binding is one-way and display-only; getValueAsString formats the value, so any
     * property type works.
     */
    protected void bind(final TextView textView, final PropertyDef property)
    {
        textView.setText(ViewModel.getValueAsString(property));
        ViewModel.addPropertyChangedHandler(property, (p, v) -> {
            // The handler ignores the new value it receives and rereads the property through p, so
            // the text always goes through the same formatting as the first display.
            String text = ViewModel.getValueAsString(p);
            textView.setText(text);
        });
    }

    protected void bind(final Button button, final BindableCommand command)
    {
        button.setOnClickListener(view -> command.AttemptExecute());
        // Without a CanExecute property the button stays visible at all times. With one, a false
        // or null value hides it as GONE, through the setVisibilityOf(View, PropertyDef) overload.
        if (command.CanExecute != null)
        {
            this.setVisibilityOf(button,command.CanExecute);
            ViewModel.addPropertyChangedHandler(command.CanExecute, (p,v) -> BindableFragmentActivity.this.setVisibilityOf(button, command.CanExecute));
        }
    }

    /**
     * Same wiring as the Button overload, applied to a clickable image.
     */
    protected void bind(final ImageView imageView, final BindableCommand command)
    {
        imageView.setOnClickListener(view -> command.AttemptExecute());
        if (command.CanExecute != null)
        {
            this.setVisibilityOf(imageView,command.CanExecute);
            ViewModel.addPropertyChangedHandler(command.CanExecute, (p,v) -> BindableFragmentActivity.this.setVisibilityOf(imageView, command.CanExecute));
        }
    }

    protected void bind(
            final DataPager dataPager,
            final PropertyDef<Integer> pageSize,
            final PropertyDef<Integer> pageNumber,
            final PropertyDef<Integer> maxPages,
            final BindableCommand refreshList
        )
    {
        // A one-element array lets the lambdas below share a flag they can change, since captured
        // locals must be effectively final.
        final boolean[] updating = {false};

        // The pager is seeded before its refresh listener is set, so these first values cannot
        // start a refresh.
        dataPager.setPageSize(ViewModel.<Integer>runPropertyGetter(pageSize));
        dataPager.setMaxPages(ViewModel.<Integer>runPropertyGetter(maxPages));
        dataPager.setPageNumber(ViewModel.<Integer>runPropertyGetter(pageNumber));

        ViewModel.addPropertyChangedHandler(pageSize, (p, v) ->
        {
            // The flag is set during model-driven updates, so a refresh the pager reports while
            // being set is ignored instead of written back to the model.
            updating[0] = true;
            dataPager.setPageSize((Integer) v);
            updating[0] = false;
        });
        ViewModel.addPropertyChangedHandler(pageNumber, (p, v) ->
        {
            updating[0] = true;
            dataPager.setPageNumber((Integer) v);
            updating[0] = false;
        });
        ViewModel.addPropertyChangedHandler(maxPages, (p, v) ->
        {
            updating[0] = true;
            dataPager.setMaxPages((Integer) v);
            updating[0] = false;
        });
        // Without a pageNumber setter, user paging does not reach the model and refreshList is
        // never run from here.
        if (ViewModel.propertyHasSetter(pageNumber))
        {
            dataPager.setOnRefreshNeededListener(changedDataPager -> {
                if(updating[0]) return;
                // The page number is written first so the refresh command reads the page the user
                // chose.
                ViewModel.runPropertySetter(pageNumber, (Integer) changedDataPager.getPageNumber());
                refreshList.AttemptExecute();

            });
        }
    }

    protected void bindVisibility(final MenuItem item, final PropertyDef<Boolean> property)
    {
        Boolean current = ViewModel.<Boolean>runPropertyGetter(property);
        // A null property value is treated as false and hides the item.
        item.setVisible(current != null ? current : false);
        ViewModel.addPropertyChangedHandler(property, (p, v) -> {
            item.setVisible(((Boolean) v) != null ? (Boolean) v : false);
        });
    }

    /**
     * The view is enabled at full opacity only while every listed property is true; otherwise it
     * is disabled and drawn at 0.3 alpha. With no properties at all, the view ends up enabled.
     */
    protected void bindEnabled(final View viewRoot, final int viewResourceId,final boolean opaqueWhiteFalse, final PropertyDef<Boolean>... properties)
    {
        final View theView = viewRoot.findViewById(viewResourceId);

        if(AllPropertiesAreTrue(properties))
        {
            theView.setEnabled(true);
            theView.setAlpha(1.0f);
        } else {
            theView.setEnabled(false);
            theView.setAlpha(0.3f);
        }

        // Each property gets its own handler, but every handler re-evaluates the whole set, so a
        // change to any one of them updates the view.
        for (final PropertyDef<Boolean> property : properties)
        {
            ViewModel.addPropertyChangedHandler(property, (p, v) -> {
                if(AllPropertiesAreTrue(properties))
                {
                    theView.setEnabled(true);
                    theView.setAlpha(1.0f);
                }
                else
                {
                    theView.setEnabled(false);
                    theView.setAlpha(0.3f);
                }
            });
        }
    }

    /**
     * Enables the child view viewResourceId depending on the property's value; disabled views are drawn faded.
     * @param viewRoot The parent view
     * @param viewResourceId Child's id
     * @param opaqueWhiteFalse Set to true if false enables the view
     */
    protected void bindEnabled(final View viewRoot, final int viewResourceId,final boolean opaqueWhiteFalse, final PropertyDef<Boolean> property)
    {
        final View theView = viewRoot.findViewById(viewResourceId);

        boolean pValue = ViewModel.<Boolean>runPropertyGetter(property);
        // This is an exclusive-or of the value and opaqueWhiteFalse. For example, value false with
        // opaqueWhiteFalse true enables the view, and value true with opaqueWhiteFalse true
        // disables it.
        if((pValue && !opaqueWhiteFalse) || (!pValue && opaqueWhiteFalse))
        {
            theView.setEnabled(true);
            theView.setAlpha(1.0f);
        }
        else
        {
            theView.setEnabled(false);
            theView.setAlpha(0.3f);
        }

        ViewModel.addPropertyChangedHandler(property, (p, v) -> {
            boolean pvValue = ViewModel.<Boolean>runPropertyGetter(p);
            if((pvValue && !opaqueWhiteFalse) || (!pvValue && opaqueWhiteFalse))
            {
                theView.setEnabled(true);
                theView.setAlpha(1.0f);
            }
            else
            {
                theView.setEnabled(false);
                theView.setAlpha(0.30f);
            }
        });
    }

    /**
     * Assigns the given viewResourceId to be visible if all properties are true, hidden otherwise.
     * @param viewResourceId Child's id to bind visibility to
     * @param hideBehavior If you pass in View.INVISIBLE, the view-space is held. If you pass in View.GONE, the view-space is collapsed.
     */
    protected void bindVisibility(final View parent, final int viewResourceId,final int hideBehavior, final PropertyDef<Boolean>... properties)
    {
        final View theView = parent.findViewById(viewResourceId);

        // The view is visible only while all properties are true. An empty list counts as all
        // true, so the view shows.
        setVisibilityOf(theView,AllPropertiesAreTrue(properties),hideBehavior);
        for (final PropertyDef<Boolean> property : properties)
        {
            ViewModel.addPropertyChangedHandler(property, (p, v) -> {
                setVisibilityOf(theView,AllPropertiesAreTrue(properties),hideBehavior);
            });
        }
    }

    /**
     * Returns false at the first false value and skips the rest. A call with no properties returns
     * true.
     */
    private boolean AllPropertiesAreTrue(final PropertyDef<Boolean>... properties)
    {
        for (final PropertyDef<Boolean> property : properties)
        {
            Boolean val = ViewModel.<Boolean>runPropertyGetter(property);
            if(!val) return false;
        }
        return true;
    }

    protected void bindVisibility(final Menu menu, final int menuItemId, final PropertyDef<Boolean> property)
    {
        MenuItem item = menu.findItem(menuItemId);
        // Delegates to the MenuItem overload, so a null property value hides the item.
        bindVisibility(item, property);
    }

    protected void bindVisibility(final View view, final PropertyDef<Boolean> property,final int hideBehavior)
    {
        setVisibilityOf(view,property,hideBehavior);
        // The handler rereads the property through p instead of using v, so null is mapped to
        // hidden the same way as on the first call.
        ViewModel.addPropertyChangedHandler(property, (p, v) -> {
            setVisibilityOf(view,p,hideBehavior);
        });
    }

    protected void bindVisibility(final View parent, final int viewResourceId, final PropertyDef<Boolean> property)
    {
        final View view = parent.findViewById(viewResourceId);
        // The chain of overloads ends in View.GONE, so a hidden view gives up its layout space.
        bindVisibility(view, property);
    }

    protected void bindVisibility(final View view, final PropertyDef<Boolean> property)
    {
        bindVisibility(view,property,View.GONE);
    }

    protected void bindVisibilityToHasValue(final View view,  final PropertyDef property)
    {
        Object current = ViewModel.runPropertyGetter(property);
        // This overload hides with View.INVISIBLE, keeping layout space, unlike the property-based
        // overloads that default to GONE. Any non-null value, including an empty string, counts as
        // present.
        setVisibilityOf(view,current != null);

        ViewModel.addPropertyChangedHandler(property, (p, v) ->
        {
            setVisibilityOf(view,v != null);
        });
    }

    protected void bindVisibilityToHasValue(final Menu menu, final int menuItemId, final PropertyDef property)
    {
        Object current = ViewModel.runPropertyGetter(property);
        final MenuItem item = menu.findItem(menuItemId);
        item.setVisible(current != null);

        ViewModel.addPropertyChangedHandler(property, (p, v) ->
        {
            item.setVisible(v != null);
        });
    }

    protected void bind(final Menu menu, int menuItemId, final BindableCommand command)
    {
        final MenuItem menuItem = menu.findItem(menuItemId);
        // Keyed by item id, so binding the same id again replaces the earlier command. The click
        // is dispatched later by onOptionsItemSelected.
        _boundMenuCommands.put(menuItemId, new BoundCommand(command, menuItemId));

        // Without a CanExecute property the item's visibility is left as the menu defines it.
        if (command.CanExecute != null)
        {
            bindVisibility(menuItem, command.CanExecute);
        }
    }



    //endregion

    //Helper Methods
    protected void setOpacityOf(View view, PropertyDef<Boolean> property)
    {
        Boolean current = ViewModel.<Boolean>runPropertyGetter(property);
        if (current)
        {
            view.setAlpha(1.0f);
        }
        else
        {
            view.setAlpha(0.3f);
        }
    }

    /**
     * Sets a view to visibility=View.VISIBLE if the property is true, otherwise to hideBehavior.
     */
    protected void setVisibilityOf(final View view, final PropertyDef<Boolean> property,final int hideBehavior)
    {
        // A null value counts as false, so the view takes hideBehavior.
        Boolean current = ViewModel.<Boolean>runPropertyGetter(property);
        setVisibilityOf(view, current != null ? current : false,hideBehavior);
    }


    protected void setVisibilityOf(final View view, final boolean visible,final int hideBehavior)
    {
        if (visible)
        {
            view.setVisibility(View.VISIBLE);
        }
        else
        {
            view.setVisibility(hideBehavior);
        }
    }

    protected void setVisibilityOf(final View view, final boolean visible)
    {
        // Boolean callers default to INVISIBLE, while setVisibilityOf(View, PropertyDef) defaults
        // to GONE.
        setVisibilityOf(view,visible,View.INVISIBLE);
    }

    protected void setVisibilityOf(final View view, final PropertyDef<Boolean> property)
    {
        setVisibilityOf(view,property,View.GONE);
    }


    //region Menu Item Binding
    private HashMap<Integer, BoundCommand> _boundMenuCommands = new HashMap<Integer, BoundCommand>();

    /**
     * Returning true marks the selection as consumed, so the superclass and other handlers never
     * see bound ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only ids registered through bind(Menu, id, command) are handled here.
        if (_boundMenuCommands.containsKey(item.getItemId()))
        {
            _boundMenuCommands.get(item.getItemId()).AttemptExecute();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
   
    //endregion


}
