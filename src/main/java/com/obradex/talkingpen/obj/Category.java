package com.obradex.talkingpen.obj;

/**
 * A book category, one tab of the pen book catalogue. equals stays identity-based: the tabs are
 * found again with indexOf on the same list.
 */
public class Category {
    /**
     * Two Category objects with the same id are still unequal, because equals is not overridden.
     */
    private int id = 0;
    private String name = null;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
