// Stand-in for the app's base page type: a page that keeps the alias it was opened under.
package com.fenvolin.jalbelor.base.ui.activity;

public interface IBaseActivity {
    void setCurPageAlias(String alias);

    String getCurPageAlias();
}
