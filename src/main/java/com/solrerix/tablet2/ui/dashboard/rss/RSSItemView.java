/*
 * Builds one vertical row for a single RSS entry from the layout, filling a title and an HTML
 * description and removing whichever one the feed settings switch off. The feed-wide flags come
 * from the RSSFrameItem and the text comes from the RSSFrameItemDetail.
 */
package com.solrerix.tablet2.ui.dashboard.rss;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrerix.rest.dashboard.rss.RSSFrameItem;
import com.solrerix.rest.dashboard.rss.RSSFrameItemDetail;
import com.solrerix.tablet2.R;

public class RSSItemView extends LinearLayout {

    private TextView _title;
    private WebView _description;

    public RSSItemView(Context context, final RSSFrameItem feedPlugin, final RSSFrameItemDetail detail) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.rssfeeditem, this, true);
        this.setOrientation(LinearLayout.VERTICAL);

        _title = findViewById(R.id.rssitem_title);
        _description = findViewById(R.id.rssitem_description);

        // When titles are hidden, the title view is removed from the layout rather than left
        // empty, so it takes no space.
        if (feedPlugin.ShowTitle) {
            _title.setText(detail.Title);

            if (feedPlugin.LinkTitle) {
                // Tapping the title hands LinkUrl to whatever activity handles ACTION_VIEW for
                // that URI, such as a browser.
                _title.setOnClickListener(v -> {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(detail.LinkUrl));
                    getContext().startActivity(browserIntent);
                });
            }
        } else
            this.removeView(_title);
        if (feedPlugin.ShowDescription) {
            // use WebView instead of TextView as plugin contents are returned as HTML
            _description.loadDataWithBaseURL("blarg://ignored", detail.Description, "text/html", "utf-8", "");
            // The background is made transparent so the row's own background shows behind the
            // HTML.
            _description.setBackgroundColor(Color.TRANSPARENT);
        } else
            this.removeView(_description);
    }
}
