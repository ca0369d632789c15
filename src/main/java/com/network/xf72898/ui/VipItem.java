/*
 * Holds one plan row of the VIP list as a plain bean: every field is private and has a matching
 * getter and setter, with no logic, checks or links between fields. Countdowns and prices are
 * ints, text fields are Strings, and nothing is computed from them here, so whatever reads a
 * VipItem must do its own formatting, for example turning a countdown into minutes and seconds.
 */
package com.network.xf72898.ui;

/**
 * One plan row of the VIP list. Countdown values (insale_left, sale_time) are in hundredths of a
 * second; prices are whole numbers shown after the yuan sign. Strings start empty rather than null.
 */
public class VipItem {
    /**
     * Every field starts at zero or an empty string, so a VipItem built without any setter calls
     * reads as a plan with no id, no price and no countdown, and reading a text field does not
     * throw for want of a value.
     */
    private int typeindex = 0;
    private int id = 0;
    private String apiurl = "";
    private int enable = 0;
    private String enable_desc = "";
    private int level = 0;
    private String name = "";
    private int isprom = 0;
    private int insale = 0;
    /**
     * Uses the same unit as sale_time: a value of 1500 means 15 seconds, and the starting value 0
     * means no time is left.
     */
    private int insale_left = 0;
    private int sale_time = 0;
    /**
     * Both prices are whole ints, so a sale price of 30 against an old price of 45 is stored as
     * exactly those two numbers, and a fractional price cannot be held.
     */
    private int sale_price = 0;
    private int old_price = 0;
    private String mid_desc = "";
    private String right_desc = "";
    private String insale_desc = "";

    /**
     * Accessors read and write the fields directly, with no checks or copies; a setter given null
     * stores null, so strings stay non-null only until a setter passes null.
     */
    public int getTypeindex() {
        return typeindex;
    }

    public void setTypeindex(int typeindex) {
        this.typeindex = typeindex;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getApiurl() {
        return apiurl;
    }

    public void setApiurl(String apiurl) {
        this.apiurl = apiurl;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public String getEnable_desc() {
        return enable_desc;
    }

    public void setEnable_desc(String enable_desc) {
        this.enable_desc = enable_desc;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsprom() {
        return isprom;
    }

    public void setIsprom(int isprom) {
        this.isprom = isprom;
    }

    public int getInsale() {
        return insale;
    }

    public void setInsale(int insale) {
        this.insale = insale;
    }

    public int getInsale_left() {
        return insale_left;
    }

    public void setInsale_left(int insale_left) {
        this.insale_left = insale_left;
    }

    public int getSale_time() {
        return sale_time;
    }

    public void setSale_time(int sale_time) {
        this.sale_time = sale_time;
    }

    public int getSale_price() {
        return sale_price;
    }

    public void setSale_price(int sale_price) {
        this.sale_price = sale_price;
    }

    public int getOld_price() {
        return old_price;
    }

    public void setOld_price(int old_price) {
        this.old_price = old_price;
    }

    public String getMid_desc() {
        return mid_desc;
    }

    public void setMid_desc(String mid_desc) {
        this.mid_desc = mid_desc;
    }

    public String getRight_desc() {
        return right_desc;
    }

    public void setRight_desc(String right_desc) {
        this.right_desc = right_desc;
    }

    public String getInsale_desc() {
        return insale_desc;
    }

    public void setInsale_desc(String insale_desc) {
        this.insale_desc = insale_desc;
    }
}
