// Stand-in for the Light container's JSAPIManager (com.wellebex.gmubase, not served): the JS API permissions of each
// offline pack, keyed "<virtualDomain>_<version>".
package com.wellebex.gmubase.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSAPIManager {
    public static Map<String, List<String>> offlineVersionJsApiMap = new HashMap<>();
}
