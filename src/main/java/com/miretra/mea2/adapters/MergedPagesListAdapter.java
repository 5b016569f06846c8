/*
 * Adapts a list of pages for a list view. Count, items and ids come straight from that list. Each
 * row is either the recycled view or a newly inflated one, filled with the page's title and with
 * its HTML body rendered as styled text.
 */
package com.miretra.mea2.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.Page;

import java.util.List;

/**
 * Shows the merged pages in the given order, each row with the page's title and its body, so the
 * pages read as one list.
 */
public class MergedPagesListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	/**
	 * Held by reference and not copied, so a caller that changes the list has to notify the
	 * adapter itself.
	 */
	private final List<Page> pages;

	public MergedPagesListAdapter(Context context, List<Page> pages) {
		this.inflater = LayoutInflater.from(context);
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object getItem(int position) {
		return pages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return pages.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// With attachToRoot false, the parent only supplies layout parameters, and the list view
		// adds the row itself.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.merged_pages_list_item, parent, false);
		Page page = pages.get(position);
		((TextView) view.findViewById(R.id.merged_page_title)).setText(page.getTitle());
		String body = page.getBody();
		((TextView) view.findViewById(R.id.merged_page_body)).setText(body == null ? "" : Html.fromHtml(body));
		return view;
	}
}
