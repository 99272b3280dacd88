package com.pelvazo.model;

import java.util.Hashtable;

import uikit.j2me.widgets.core.model.ParamMap;

/** Shows one result record: each key gives the record's field */
public class RecordBinding extends ParamMap {
    private final Hashtable record;

    public RecordBinding(Hashtable record) {
        this.record = record;
    }

    public Object lookupValue(String key) {
        // Each key reads straight from the record; a missing field gives null.
        return record.get(key);
    }
}
