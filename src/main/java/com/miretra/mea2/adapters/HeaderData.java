package com.miretra.mea2.adapters;

/**
 * A section header of a FilteredItemListAdapter. Items whose headers have equal grouping keys are
 * listed under one header.
 */
public abstract class HeaderData<T> {

	abstract Object getGroupingKey();

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof HeaderData))
			return false;
		Object key = getGroupingKey();
		Object other = ((HeaderData<?>) o).getGroupingKey();
		return key == null ? other == null : key.equals(other);
	}

	@Override
	public int hashCode() {
		Object key = getGroupingKey();
		return key == null ? 0 : key.hashCode();
	}
}
