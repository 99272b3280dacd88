package com.pelvazo.model;

/** A list shown one page at a time */
public interface IPaginatable {
    /**
     * In PagedList both do nothing at an end of the list.
     */
    void previousPage();

    void nextPage();
}
