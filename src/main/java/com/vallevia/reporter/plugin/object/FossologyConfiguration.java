package com.vallevia.reporter.plugin.object;

public class FossologyConfiguration {

    public static final String DEFAULT_SERVER_URL = "https://fossology.scanner.example";

    private boolean fossologyScan;
    private boolean copyrightScan = false;
    private FossologyServer server;

    public FossologyConfiguration() {
        super();
    }

    public FossologyConfiguration(final boolean fossologyScanner, final FossologyConfiguration fossologyConfiguration) {
        super();
        if (null != fossologyConfiguration && fossologyScanner) {
            this.fossologyScan = true;
            this.server = fossologyConfiguration.getServer().copy();
        } else {
            this.fossologyScan = false;
        }
    }

    public boolean isFossologyScan() {
        return fossologyScan;
    }

    public void setFossologyScan(final boolean fossologyScan) {
        this.fossologyScan = fossologyScan;
    }

    /**
     * Returns null instead of throwing when no server is set.
     */
    public String getServerUrl() {
        if (null == server) {
            return null;
        }
        return server.getServerUrl();
    }

    public boolean isCopyrightScan() {
        return copyrightScan;
    }

    public void setCopyrightScan(final boolean copyrightScan) {
        this.copyrightScan = copyrightScan;
    }

    public FossologyServer getServer() {
        return server;
    }

    public void setServer(FossologyServer server) {
        this.server = server;
    }

    public void copyFrom(final FossologyConfiguration fossologyConfiguration) {
        this.fossologyScan = fossologyConfiguration.isFossologyScan();
        this.copyrightScan = fossologyConfiguration.isCopyrightScan();
        this.server = fossologyConfiguration.getServer();
    }
}
