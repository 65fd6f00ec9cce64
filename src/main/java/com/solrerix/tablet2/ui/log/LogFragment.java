/*
 * Lists log entries and shows the full detail of whichever row the user taps. Bind stores the
 * entries and tries to build the list adapter, and onAttach tries again, so the list appears
 * whether Bind runs before or after the fragment is attached. Each list row keeps the entry's
 * AutoNumber as text, and a tap uses it to find the matching LogEntry, fill the detail panel and
 * record it in CurrentLogEntry. The client name comes from the settings repository by ClientID.
 * HTML details go to the WebView; plain text goes, shortened, to the TextView.
 */
package com.solrerix.tablet2.ui.log;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;
import com.solrerix.tablet2.repositories.dataobjects.LogEntry;

import java.util.ArrayList;
import java.util.HashMap;

public class LogFragment extends ListFragment
{
    /**
     * Cap on the number of characters of plain-text details shown. A 1,500,000-character detail
     * string keeps only its first 1,000,000.
     */
    private static final int MAXCONTENTSIZE = 1000000;

    /**
     * Source for the list rows, and also the collection searched by AutoNumber when a row is
     * tapped.
     */
    Iterable<LogEntry> _logEntries;
    /**
     * Holds the entry last shown in the detail panel and stays null until the first tap.
     */
    public LogEntry CurrentLogEntry;

    TextView _header;
    TextView _summary;
    TextView _when;
    TextView _client;
    TextView _user;
    TextView _details;
    WebView _detailsAsHtml;

    /**
     * Becomes true once the adapter is built. Each Bind call clears it so the list is rebuilt
     * from the new entries.
     */
    boolean _alreadyBound = false;

    ListView _list;
    ScrollView _detailcontainer;

    @Inject
    RestClientSettingsSQLRepository _settingsRepository;

    /**
     * Can run before the fragment is attached; in that case AttemptBind returns early and onAttach
     * builds the list later.
     */
    public void Bind(Iterable<LogEntry> logEntries)
    {
        _logEntries = logEntries;
        _alreadyBound = false;

        AttemptBind();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_log, null);

        _list = (ListView)view.findViewById(android.R.id.list);
        _header = (TextView)view.findViewById(R.id.logentry_header);
        _summary = (TextView)view.findViewById(R.id.logentry_summary);
        _when = (TextView)view.findViewById(R.id.logentry_when);
        _user = (TextView)view.findViewById(R.id.logentry_user);
        _client = (TextView)view.findViewById(R.id.logentry_client);
        _details = (TextView)view.findViewById(R.id.logentry_details);
        _detailsAsHtml = (WebView)view.findViewById(R.id.logentry_details_html);
        _detailcontainer = (ScrollView)view.findViewById(R.id.logentry_detailcontainer);

        // Single choice mode lets setItemChecked in onListItemClick highlight exactly one row at a
        // time.
        _list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        return view;
    }

    @Override
    public void onListItemClick(final ListView listView, final View view, final int position, final long id)
    {
        _list.setItemChecked(position, true);
        _detailcontainer.setVisibility(View.VISIBLE);

        SimpleAdapter adapter = (SimpleAdapter)this.getListAdapter();

        // The cast holds because AttemptBind builds every row as a HashMap<String, String>.
        // AutoNumber was stored as a string, so it is parsed back into an int.
        HashMap<String, String> row = (HashMap<String, String>)adapter.getItem(position);
        int autonumber = Integer.parseInt(row.get("AutoNumber"));

        // Matches the tapped row to its entry by AutoNumber. If two entries share a number, the
        // first one in iteration order is shown.
        LogEntry logEntry = Linq.FirstOrNull(_logEntries, x-> x.AutoNumber == autonumber);
        CurrentLogEntry = logEntry;

        _header.setText(logEntry.Header);
        _summary.setText(logEntry.Summary);
        _when.setText(logEntry.GetWhenAsString());
        _user.setText(logEntry.User);

        // A ClientID of -1 marks an entry with no client. Any other id is looked up by primary
        // key, and a null result means that client setting is no longer stored.
        if (logEntry.ClientID == -1)
            _client.setText("Undefined");
        else
        {
            RestClientSettings clientSetting = _settingsRepository.GetByPrimaryKey(logEntry.ClientID);

            if (clientSetting == null)
                _client.setText("No Longer Exists");
            else
                _client.setText(clientSetting.Name);
        }


        // In the HTML branch each newline becomes <br /> so line breaks survive HTML rendering.
        // The WebView background is made transparent, and the plain TextView is hidden.
        if(HelperMethods.IsHTML(logEntry.Details))
        {
            _details.setVisibility(View.GONE);
            _detailsAsHtml.setVisibility(View.VISIBLE);
            _detailsAsHtml.loadData(logEntry.Details.replace("\n","<br />"), "text/html", null);
            _detailsAsHtml.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        else
        {
            String details = logEntry.Details;

            // Plain details are cut to MAXCONTENTSIZE, then a line break is inserted between
            // adjacent tags, so "<a><b>" becomes "<a>\n<b>". Null details skip this step and are
            // shown as null text.
            if(details!=null)
                details = details.substring(0, Math.min(MAXCONTENTSIZE, logEntry.Details.length())).replace("><",">\n<");

            _details.setVisibility(View.VISIBLE);
            _detailsAsHtml.setVisibility(View.GONE);
            _details.setText(details);
        }
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        // Injection fills _settingsRepository, which onListItemClick needs. Bind may already have
        // supplied entries while getActivity() was null, so the bind is retried here.
        AndroidHelperMethods.RoboInject(this);

        AttemptBind();
    }

    /**
     * Builds the adapter at most once per Bind call. It does nothing until entries exist and an
     * activity is available, since the SimpleAdapter needs that activity as its context.
     */
    private void AttemptBind()
    {
        if(_alreadyBound)
            return;

        if(_logEntries == null)
            return;

        if(getActivity() == null)
            return;

        _alreadyBound =true;

        // Every entry becomes one map. Header and Summary are mapped onto the row layout's two
        // text views, and AutoNumber is kept unshown for the tap lookup.
        ArrayList<HashMap<String, String>> data = Linq.Select(_logEntries, x->
        {
            HashMap<String, String> d = new HashMap<>();
            d.put("Header", x.Header);
            d.put("Summary", x.Summary);
            d.put("AutoNumber", String.valueOf(x.AutoNumber));
            return d;
        });

        setListAdapter(
                new SimpleAdapter(
                        getActivity(), data, R.layout.listitem_logentry,
                        new String[]{"Header", "Summary"},
                        new int[]{R.id.listitem_logentry_header, R.id.listitem_logentry_summary}));
    }
}
