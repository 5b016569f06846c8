/*
 * Adapts sponsors to rows showing the name and an optional logo. Each sponsor's own id is reported
 * as a stable row id.
 */
package com.miretra.mea2.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.Sponsor;
import com.miretra.util.ImageLoader;

import java.util.List;

/**
 * Sponsor rows: the logo, when the sponsor has one, and the name.
 */
public class SponsorListAdapter extends ArrayAdapter<Sponsor> {
    private final ImageLoader loader;

    public SponsorListAdapter(Activity activity, List<Sponsor> sponsors) {
        super(activity, R.layout.sponsor_list_item, sponsors);
        loader = new ImageLoader(activity, true);
    }

    @Override
    public long getItemId(int position) {
        // The ids stay stable only as long as sponsor ids are unique within the list.
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(getContext(), R.layout.sponsor_list_item, null);
        }
        Sponsor sponsor = getItem(position);
        ((TextView) convertView.findViewById(R.id.sponsor_title)).setText(sponsor.getTitle());
        ImageView logo = (ImageView) convertView.findViewById(R.id.sponsor_logo);
        // Without a logo, the image view is set to GONE so the name takes its space. A recycled
        // row that was hidden earlier is made visible again in this branch.
        if (sponsor.getLogo() != null) {
            logo.setVisibility(View.VISIBLE);
            loader.loadInto(sponsor.getLogo().getSafeURL(), logo);
        } else {
            logo.setVisibility(View.GONE);
        }
        return convertView;
    }
}
