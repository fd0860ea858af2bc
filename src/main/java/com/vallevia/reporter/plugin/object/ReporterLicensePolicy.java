package com.vallevia.reporter.plugin.object;

import java.io.Serializable;

/**
 * The license policy that a build's BOM was judged against, by its id on the reporter.
 */
public class ReporterLicensePolicy implements Serializable {

    private long id;

    public ReporterLicensePolicy(final long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

}
