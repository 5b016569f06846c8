package com.miretra.mea2.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.ButtonFilterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of filter tabs (favourites, "all", the button's filters, custom tabs such as "unread").
 * A filter with items shows them in a second strip when its tab is selected. Choosing a tab tells
 * the FilterBarItemClickListener.
 */
public class FilterBarView extends LinearLayout {
	private final List<Tab> tabs = new ArrayList<Tab>();
	private final HorizontalScrollView tabScroller;
	private final LinearLayout tabRow;
	private final HorizontalScrollView itemScroller;
	private final LinearLayout itemRow;
	private FilterBarItemClickListener listener;
	private ColorStateList textColors;
	private StateListDrawable tabBackground;
	private Tab selectedTab;
	private ButtonFilterItem selectedItem;

	public FilterBarView(Context context) {
		this(context, null);
	}

	public FilterBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		tabScroller = new HorizontalScrollView(context);
		tabScroller.setHorizontalScrollBarEnabled(false);
		tabRow = new LinearLayout(context);
		tabScroller.addView(tabRow);
		addView(tabScroller);
		itemScroller = new HorizontalScrollView(context);
		itemScroller.setHorizontalScrollBarEnabled(false);
		itemRow = new LinearLayout(context);
		itemScroller.addView(itemRow);
		itemScroller.setVisibility(GONE);
		addView(itemScroller);
	}

	public void clearTabs() {
		tabs.clear();
		tabRow.removeAllViews();
		itemRow.removeAllViews();
		itemScroller.setVisibility(GONE);
		selectedTab = null;
		selectedItem = null;
	}

	/** Null keeps the default colours. */
	public void setTextColors(ColorStateList textColors) {
		this.textColors = textColors;
	}

	/** Null keeps the default background. Each tab gets its own copy. */
	public void setTabBackground(StateListDrawable tabBackground) {
		this.tabBackground = tabBackground;
	}

	public void setFilterClickListener(FilterBarItemClickListener listener) {
		this.listener = listener;
	}

	public void addFavoriteFilter(CharSequence title) {
		addTab(new Tab(title, Tab.FAVORITE, null, null));
	}

	public void addAllFilter(CharSequence title) {
		addTab(new Tab(title, Tab.ALL, null, null));
	}

	public void addFilter(ButtonFilter filter) {
		addTab(new Tab(filter.getTitle(), Tab.FILTER, filter, null));
	}

	public void addCustomFilter(String title, Object tag) {
		addTab(new Tab(title, Tab.CUSTOM, null, tag));
	}

	/** Selects the tab at index and tells the listener; scrollSmoothly animates the strip. */
	public void applyFilter(int index, boolean scrollSmoothly) {
		if (index < 0 || index >= tabs.size())
			return;
		Tab tab = tabs.get(index);
		selectedTab = tab;
		selectedItem = null;
		for (Tab each : tabs)
			each.view.setSelected(each == tab);
		if (scrollSmoothly)
			tabScroller.smoothScrollTo(tab.view.getLeft(), 0);
		else
			tabScroller.scrollTo(tab.view.getLeft(), 0);
		showItems(tab);
		notifyListener();
	}

	private void notifyListener() {
		if (listener == null || selectedTab == null)
			return;
		switch (selectedTab.kind) {
		case Tab.FAVORITE:
			listener.onFavoriteFilterClicked();
			break;
		case Tab.CUSTOM:
			listener.onCustomFilterClicked(selectedTab.tag);
			break;
		default:
			listener.onFilterClicked(selectedTab.filter, selectedItem);
		}
	}

	private void addTab(final Tab tab) {
		tab.view = createTabView(tab.title);
		tab.view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFilter(tabs.indexOf(tab), true);
			}
		});
		tabs.add(tab);
		tabRow.addView(tab.view);
	}

	private void showItems(Tab tab) {
		itemRow.removeAllViews();
		List<ButtonFilterItem> items = tab.filter != null ? tab.filter.getItems() : null;
		if (items == null || items.isEmpty()) {
			itemScroller.setVisibility(GONE);
			return;
		}
		final List<TextView> itemViews = new ArrayList<TextView>();
		for (final ButtonFilterItem item : items) {
			final TextView view = createTabView(item.getTitle());
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A second tap on the chosen item deselects it.
					selectedItem = (selectedItem == item) ? null : item;
					for (TextView each : itemViews)
						each.setSelected(each == view && selectedItem != null);
					notifyListener();
				}
			});
			itemViews.add(view);
			itemRow.addView(view);
		}
		itemScroller.setVisibility(VISIBLE);
	}

	private TextView createTabView(CharSequence title) {
		TextView view = new TextView(getContext());
		view.setText(title);
		view.setGravity(Gravity.CENTER);
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding / 2, padding, padding / 2);
		view.setTextColor(textColors != null ? textColors
				: new ColorStateList(new int[][] { new int[] { android.R.attr.state_selected }, new int[] {} },
						new int[] { Color.WHITE, Color.DKGRAY }));
		Drawable background;
		if (tabBackground != null && tabBackground.getConstantState() != null)
			background = tabBackground.getConstantState().newDrawable().mutate();
		else {
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(Color.DKGRAY));
			states.addState(new int[] {}, new ColorDrawable(Color.LTGRAY));
			background = states;
		}
		view.setBackgroundDrawable(background);
		return view;
	}

	private static class Tab {
		static final int FAVORITE = 0, ALL = 1, FILTER = 2, CUSTOM = 3;
		final CharSequence title;
		final int kind;
		final ButtonFilter filter;
		final Object tag;
		TextView view;

		Tab(CharSequence title, int kind, ButtonFilter filter, Object tag) {
			this.title = title;
			this.kind = kind;
			this.filter = filter;
			this.tag = tag;
		}
	}
}
