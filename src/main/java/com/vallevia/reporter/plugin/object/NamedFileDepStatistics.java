package com.vallevia.reporter.plugin.object;

import java.io.Serializable;

/**
 * A named count of files and dependencies, as the reporter sends it for a category or a license.
 */
public class NamedFileDepStatistics implements Serializable {

    private String name;
    private long files;
    private long dep;

    public NamedFileDepStatistics() {
        super();
    }

    public NamedFileDepStatistics(final String name, final long files, final long dep) {
        super();
        this.name = name;
        this.files = files;
        this.dep = dep;
    }

    public String getName() {
        return name;
    }

    public long getFiles() {
        return files;
    }

    public long getDep() {
        return dep;
    }

}
