package com.miretra.mea2.adapters;

import com.miretra.mea2.models.Page;

/**
 * Groups pages by the upper-cased first letter of their title (A, B, ...).
 */
public class PageListTitleHeader extends HeaderData<Page> {
	private final String initial;

	public PageListTitleHeader(Page page) {
		String title = page.getTitle();
		this.initial = (title == null || title.isEmpty()) ? "" : title.substring(0, 1).toUpperCase();
	}

	public String getSortingValue() {
		return initial;
	}

	public String getHeaderTitle() {
		return initial;
	}

	@Override
	Object getGroupingKey() {
		return initial;
	}
}
