/*
 * Names a category together with its file and dependency counts. It adds no state to what it
 * inherits from NamedFileDepStatistics.
 */
package com.vallevia.reporter.plugin.object;

public class CategoryStatistics extends NamedFileDepStatistics {

    public CategoryStatistics() {
        super();
    }

    public CategoryStatistics(final String name, final long files, final long dep) {
        super(name, files, dep);
    }

}
