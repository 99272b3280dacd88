package com.pelvazo.player;

import uikit.j2me.widgets.core.model.ParamMap;

/** A language lyrics can be translated into; a list item with "code" and "name" */
public class Language extends ParamMap {
    public final String code;
    public final String name;

    public Language(String code, String name) {
        this.code = code;
        this.name = name;
        // The fields and the map entries hold the same values, set once here.
        put("code", code);
        put("name", name);
    }
}
