package com.miretra.mea2.views;

import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.ButtonFilterItem;

/**
 * Told which tab of a FilterBarView was chosen. A null filter is the "All" tab; a null item is a
 * filter without a chosen sub-item.
 */
public interface FilterBarItemClickListener {
	void onFilterClicked(ButtonFilter filter, ButtonFilterItem subfilter);

	void onFavoriteFilterClicked();

	void onCustomFilterClicked(Object filterTag);
}
