/*
 * Checks hasNoPolicy on statistics whose licence rows Gson fills from JSON: true for a list
 * holding a No verdict, false for a list of Yes verdicts only and for an empty list.
 */
package com.vallevia.reporter.plugin.object;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class AntepediaReporterStatisticsTest {

    static AntepediaReporterStatistics statistics(String licensesJson) {
        AntepediaReporterStatistics statistics = new AntepediaReporterStatistics();
        statistics.setLicenseStatistics(new Gson().fromJson(licensesJson, LicenseStatistics[].class));
        return statistics;
    }

    @Test
    public void hasNoPolicyOnlyWhenALicenseIsRefused() {
        assertTrue(statistics("[{\"name\":\"MIT\",\"policy\":\"Yes\"},{\"name\":\"GPL\",\"policy\":\"No\"}]").hasNoPolicy());
        assertFalse(statistics("[{\"name\":\"MIT\",\"policy\":\"Yes\"}]").hasNoPolicy());
        assertFalse(statistics("[]").hasNoPolicy());
    }
}
