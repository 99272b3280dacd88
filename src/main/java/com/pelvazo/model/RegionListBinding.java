package com.pelvazo.model;

import java.util.Hashtable;

/** The states to chart, each a "results" item with "code" and "name" */
public class RegionListBinding extends CountryListBinding {
    public RegionListBinding(Hashtable[] records) {
        // Records become "results" items just as for countries.
        super(records);
    }
}
