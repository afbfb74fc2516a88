package com.huawei.toolbardemo.callback;

/** The floating toolbar's size and margins, in dp. */
public class ParamInfo {
    public int width;
    public int high;
    public int marginright;
    public int marginbottom;
}
