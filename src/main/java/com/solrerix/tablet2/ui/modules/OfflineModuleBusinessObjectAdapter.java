/*
 * Builds list rows for offline records: each row is a RelativeLayout holding a NameValueView grid
 * and, when an action handler is set, a documents icon. The constructor fixes the grid's column
 * count from the screen width. GetFreshView builds an empty row with its headers, and BindView
 * fills in the values, text colour and icon for one position. Headers and values share one ordered
 * key list taken from the columns that have a PropertyName, so both line up column by column. The
 * action handler must be set before rows are created, because GetFreshView adds the icon only when
 * a handler is already present.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.CustomListAdapter;
import com.solrerix.android.core.ui.NameValueView;
import com.solrerix.core.IActionTG;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.views.ViewColumnDetail;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OfflineModuleBusinessObjectAdapter extends CustomListAdapter<OfflineObjectController> {

    /**
     * Used in BindView to check whether a record has attached documents; RoboInject fills it in
     * the constructor.
     */
    @Inject OfflineDocumentsSQLRepository _docRepo;

    /**
     * Column count for every NameValueView, fixed once at construction to 2, 3 or 4.
     */
    private short COLUMNS;
    private ArrayList<ViewColumnDetail> _columns;
    /**
     * Receives the record and the Documents action when a row's icon is tapped; while null, new
     * rows get no icon.
     */
    IActionTG<Serializable, ModuleBusinessObjectAdapter.AdapterAction> _actionHandler;


    public OfflineModuleBusinessObjectAdapter(Context context, List<OfflineObjectController> objects, ArrayList<ViewColumnDetail> columns) {
        super(context, objects);
        // Injection runs first so that _docRepo is set before the first BindView.
        AndroidHelperMethods.RoboInject(context, this);

        _columns = columns;

        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaymetrics);
        // Example: 1280 px with scaledDensity 2.0 gives 640, which is above 600 and at most 1100,
        // so the grid gets 3 columns.
        float dpWidth  = displaymetrics.widthPixels / displaymetrics.scaledDensity;
        if (dpWidth <= 600)
            COLUMNS = 2;
        else if(dpWidth<=1100)
            COLUMNS = 3;
        else
            COLUMNS = 4;

    }

    @Override
    public View GetFreshView() {
        RelativeLayout layout = new RelativeLayout(_context);

        if (_actionHandler != null) {
            ImageView documentsButton = new ImageView(_context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.setMargins(5,5,5,5);
            documentsButton.setLayoutParams(layoutParams);
            documentsButton.setId(51);
            // Stays hidden until BindView finds documents for the record; BindView looks the icon
            // up by its tag, not its id.
            documentsButton.setVisibility(View.GONE);
            documentsButton.setTag("documents");
            documentsButton.setImageResource(R.drawable.doc_attach_32);
            documentsButton.setBackgroundResource(AndroidHelperMethods.GetSelectableItemBackground(_context));
            layout.addView(documentsButton);
        }

        NameValueView v = new NameValueView(_context);
        v.MakeFirstRowBold = true;
        v.MaxValueLength = 150;
        v.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
        v.setPadding(2,7,2,7);
        v.setTag("nvv");
        v.setColumnCount(COLUMNS);
        v.setId(52);
        layout.addView(v);

        // Headers are created only when a row is first built; recycled rows keep them and just
        // receive new values.
        v.CreateHeaders(headerProvider);

        return  layout;
    }

    ArrayList<String> _orderedKeys;
    public ArrayList<String> getOrderedHeaders() {
        if (_orderedKeys == null) {
            // Cached on first call, so later changes to the column list are not seen; keys keep
            // the order of _columns and skip columns with a null PropertyName.
            _orderedKeys = Linq.Select(Linq.Where(_columns, (arg) -> arg.PropertyName != null), arg -> arg.PropertyName);
        }

        return _orderedKeys;
    }

    /*
    * The keyValueProvider headers are setup with the first object in the adapter objects.
    * It is used to gather the necessary field headers. */
    NameValueView.KeyValueProvider<String> headerProvider = new NameValueView.KeyValueProvider<String>() {
        // Built on the first getValues call and reused for every later row, so the header set
        // reflects only the first object in the list.
        HashMap<String, String> _headers;

        @Override
        public HashMap<String, String> getValues() {
            if (_headers == null) {
                _headers = new HashMap<>();
                OfflineObjectController b = Objects.get(0);
                for (ViewColumnDetail detail : _columns) {
                    // TextUtils.isEmpty also skips empty names, while getOrderedHeaders keeps an
                    // empty PropertyName in the key list.
                    if (TextUtils.isEmpty(detail.PropertyName)) continue;
                    String val = detail.GetFormattedValue(b.getPropertyValue(detail.PropertyName), detail.PropertyName);

                    //If bad data
                    if (val != null && val.equals("-99999.99") && detail.FieldType.equals("Double")) {
                        // A Double column whose first-object value formats to exactly this string
                        // gets no header entry, although its key stays in the ordered list.
                        continue;
                    }

                    String header = detail.ColumnName;
                    // Falls back to the property name when the column has no display name.
                    if (header == null || header.isEmpty()) header = detail.PropertyName;
                    _headers.put(detail.PropertyName, header);
                }
            }

            return _headers;
        }

        @Override
        public ArrayList<String> getOrderedKeys() {
            return getOrderedHeaders();
        }
    };

    public void setActionHandler(IActionTG<Serializable, ModuleBusinessObjectAdapter.AdapterAction> actionHandler) {
        _actionHandler = actionHandler;
    }

    @Override
    public void BindView(View V, int p, OfflineObjectController b) {
        NameValueView view = (NameValueView)V.findViewWithTag("nvv");
        // The row's record is read from the adapter list by position; the passed b is not used.
        final OfflineObjectController bo = Objects.get(p);

        ImageView documentsButton = (ImageView)V.findViewWithTag("documents");
        if (documentsButton != null) {
            // Checked on every bind because views are recycled: a row reused from a record that
            // had documents must be hidden again and lose its listener.
            if (_docRepo.HasDocumentsFor(bo.getOfflineKey().ID)) {
                documentsButton.setVisibility(View.VISIBLE);
                OfflineModuleBusinessObjectAdapter TG = this;
                documentsButton.setOnClickListener(v -> {
                    // The handler is read at click time, so a handler replaced later through
                    // setActionHandler still gets the click.
                    if (TG._actionHandler != null) TG._actionHandler.Do(bo, ModuleBusinessObjectAdapter.AdapterAction.Documents);
                });
            } else {
                documentsButton.setOnClickListener(null);
                documentsButton.setVisibility(View.INVISIBLE);
            }
        }

        int color = Color.BLACK;

        // Text colour shows record state: green for an unsaved local record, blue for a changed
        // existing record, black otherwise. The unsaved check wins when both are true.
        if (bo.getIsAnUnpersistedLocalRecord()) {
            color = Color.argb(255,0, 133, 0);
        } else if (bo.getIsAChangedExistingRecord()) {
            color = Color.BLUE;
        }

        NameValueView.KeyValueProvider<String> valueProvider = new NameValueView.KeyValueProvider<String>() {
            @Override
            public HashMap<String, String> getValues() {
                HashMap<String, String> ret = new HashMap<>();
                for (String key : getOrderedKeys()) {
                    if (key == null) continue;
                    // Takes the first column with this property name, so duplicate property names
                    // all show the first column's value.
                    ViewColumnDetail c = Linq.FirstOrNull(_columns, x -> x.PropertyName != null && x.PropertyName.equals(key));
                    if (c == null) continue;

                    String val = c.GetFormattedValue(bo.getPropertyValue(c.PropertyName), c.PropertyName);
                    String manualVal = bo.getManualValue(c.PropertyName);
                    // A non-empty manual value replaces the formatted value; an empty or null one
                    // falls back to it.
                    if (TextUtils.isEmpty(manualVal)) manualVal = val;
                    ret.put(key, manualVal);
                }
                return ret;
            }

            @Override
            public ArrayList<String> getOrderedKeys() {
                return getOrderedHeaders();
            }
        };
        view.ProvideValues(valueProvider, color);

        // Resets the background to the unselected look; MarkSelection swaps in the orange
        // background for selected positions.
        V.setBackgroundResource(R.drawable.radialgreysunrise);
    }

    @Override
    public void MarkSelection(View row, int p, OfflineObjectController b, boolean isInitialPass) {
        if(isPositionSelected(p))
            row.setBackgroundResource(R.drawable.radialorangesunrise);
        else {
            row.setBackgroundResource(R.drawable.radialgreysunrise);
        }
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from the offline key ID in getItemId, so the list can keep track of rows across
        // data changes.
        return true;
    }

    @Override
    public long getItemId(int position) {
        return Objects.get(position).getOfflineKey().ID;
    }


}
