package ixsaza.airomem.galery;

/**
 * Supplies one drawable resource id per page, so a paged indicator can draw an icon per page.
 */
public interface IconPagerAdapter {

    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
    int getIconResId(int index);

    // From PagerAdapter
    int getCount();
}
