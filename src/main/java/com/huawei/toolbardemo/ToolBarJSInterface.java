package com.huawei.toolbardemo;

/** What the toolbar page calls on the app, as window.ToolBarJSInterface. */
public interface ToolBarJSInterface {
    void notifyLayoutParam(int width, int high, int marginbottom, int marginright);

    void close();
}
