/*
 * A serializable holder for a map from file extension to file count. The map reference is stored
 * and returned as given, and it stays null until it is set.
 */
package com.vallevia.reporter.plugin.object;

import java.io.Serializable;
import java.util.Map;

public class FileTypeStatistics implements Serializable {

    private Map<String, Long> extensions;

    public Map<String, Long> getExtensions() {
        return extensions;
    }

    public void setExtensions(final Map<String, Long> extensions) {
        this.extensions = extensions;
    }

}
