// Stand-in for the Light container's IHybridPage (com.wellebex.gmubase, not served): a page that shows a web app.
package com.wellebex.gmubase.widget;

public interface IHybridPage {
    String getPageId();
}
