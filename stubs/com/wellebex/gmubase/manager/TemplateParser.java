// Stand-in for the Light container's template parser (com.wellebex.gmubase, not served): template name to the
// activity class that shows it.
package com.wellebex.gmubase.manager;

import java.util.HashMap;
import java.util.Map;

public class TemplateParser {
    private final Map<String, Template> mTemplates = new HashMap<>();

    public void addTemplate(String name, String classname) {
        mTemplates.put(name, new Template(classname));
    }

    /** null for a template that the app does not declare. */
    public Template getTemplate(String name) {
        return mTemplates.get(name);
    }

    public static class Template {
        private final String mClassname;

        Template(String classname) {
            mClassname = classname;
        }

        public String getClassname() {
            return mClassname;
        }
    }
}
