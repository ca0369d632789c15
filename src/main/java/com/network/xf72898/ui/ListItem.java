/*
 * Plain value holder for member center rows. Every field starts empty or zero, so an item given
 * only a name shows no arrow in ListAdapter and has nothing to open.
 */
package com.network.xf72898.ui;

/**
 * One row of the member center list: a label, an optional link and whether the link opens in the
 * in-app page (inapp != 0) or in the system browser (inapp == 0).
 */
public class ListItem {
    private String name = "";
    private String action = "";
    private int inapp = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getInapp() {
        return inapp;
    }

    public void setInapp(int inapp) {
        this.inapp = inapp;
    }
}
