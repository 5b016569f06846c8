/*
 * Adapts news items to rows showing a title and a locale-formatted date. Each row opens the item's
 * detail activity and passes the item and the list's title as extras.
 */
package com.miretra.mea2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.NewsItemActivity;
import com.miretra.mea2.models.NewsItem;

import java.text.DateFormat;
import java.util.List;

/**
 * News rows: the title and the publication date. A tap opens the item in NewsItemActivity under
 * the list's title.
 */
public class NewsItemListAdapter extends ArrayAdapter<NewsItem> {
    private final Activity activity;
    private final String title;

    public NewsItemListAdapter(Activity activity, List<NewsItem> newsItems, String title) {
        super(activity, R.layout.news_list_item, newsItems);
        this.activity = activity;
        this.title = title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.news_list_item, null);
        }
        final NewsItem newsItem = getItem(position);
        ((TextView) convertView.findViewById(R.id.news_title)).setText(newsItem.getTitle());
        TextView date = (TextView) convertView.findViewById(R.id.news_date);
        // A missing publish date shows as an empty string. Otherwise the date is formatted in the
        // default locale's medium date style.
        date.setText(newsItem.getPublishDate() == null ? "" : DateFormat.getDateInstance().format(newsItem.getPublishDate()));
        // The listener is replaced on every bind, so a recycled row opens the item it now shows,
        // not the one it was first made for. newsItem is final so the anonymous listener can
        // capture it.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, NewsItemActivity.class);
                intent.putExtra(NewsItemActivity.EXTRA_NEWS_ITEM, newsItem);
                // The list title goes under the plain "title" key, while the item goes under the
                // activity's own extra key.
                intent.putExtra("title", title);
                activity.startActivity(intent);
            }
        });
        return convertView;
    }
}
