/* Stand-in for ViewPagerIndicator's IconPagerAdapter (served only as an apklib): a pager adapter with a tab icon per page (0 = none). */
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);
}
