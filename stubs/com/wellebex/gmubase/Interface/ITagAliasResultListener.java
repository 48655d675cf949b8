// Stand-in for the Light container's ITagAliasResultListener (com.wellebex.gmubase, not served).
package com.wellebex.gmubase.Interface;

import java.util.Set;

public interface ITagAliasResultListener {
    void result(int errorCode, String errorMsg, Set<String> tags);
}
