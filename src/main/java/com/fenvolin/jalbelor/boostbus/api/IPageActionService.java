/*
 * Declares a local service mapping a page name to a list of action strings, queried per page or
 * across all pages; PageActionManager implements it.
 */
package com.fenvolin.jalbelor.boostbus.api;

import com.qualator.framework.service.ILocalService;

import java.util.List;

public interface IPageActionService extends ILocalService {

    void addPageAction(String pageName, String action);

    void removePageAction(String pageName, String action);

    void addPageActions(String pageName, List<String> actions);

    void removePageActions(String pageName);

    boolean hasPageAction(String pageName, String action);

    boolean isActionExists(String action);
}
