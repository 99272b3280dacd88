package com.pelvazo.model;

import java.util.Vector;

import uikit.j2me.widgets.core.model.ParamMap;

/**
 * A list shown one page at a time: "items" holds the page's items, "page" says which page it is,
 * "prev.enabled" and "next.enabled" whether there is a page before and after.
 */
public abstract class PagedList extends ParamMap implements IPaginatable {
    public static final int PAGE_SIZE = 8;
    private int page;

    /** The whole list */
    protected abstract Vector elements();

    /** One element as a list item */
    protected abstract ParamMap item(Object element);

    public Object lookupValue(String key) {
        // Page text rounds up and is at least 1: 17 elements on page 0 give "1/3", none give
        // "1/1".
        Vector all = elements();
        if ("items".equals(key)) {
            Vector items = new Vector();
            // Page 2 of 19 elements covers indexes 16 to 18; a page past the end gives no items.
            for (int i = page * PAGE_SIZE; i < all.size() && i < (page + 1) * PAGE_SIZE; i++)
                items.addElement(item(all.elementAt(i)));
            return items;
        } else if ("page".equals(key))
            return (page + 1) + "/" + Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        else if ("prev.enabled".equals(key))
            return "" + (page > 0);
        else if ("next.enabled".equals(key))
            return "" + ((page + 1) * PAGE_SIZE < all.size());
        // Any other key gives null.
        return null;
    }

    public void previousPage() {
        if (page > 0) {
            page--;
            notifyChanged("items");
        }
    }

    public void nextPage() {
        // Same test as "next.enabled": with 16 elements, page 1 is the last and stays.
        if ((page + 1) * PAGE_SIZE < elements().size()) {
            page++;
            notifyChanged("items");
        }
    }
}
