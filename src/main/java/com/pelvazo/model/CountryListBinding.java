package com.pelvazo.model;

import java.util.Hashtable;

import uikit.j2me.widgets.core.model.ParamMap;

/** The countries to chart, each a "results" item with "code" and "name" */
public class CountryListBinding extends ParamMap {
    public CountryListBinding(Hashtable[] records) {
        // Each record becomes one "results" item, in array order; an empty array adds none.
        for (int i = 0; i < records.length; i++)
            add("results", new RecordBinding(records[i]));
    }
}
