package com.vallevia.reporter.plugin.object;

public class FossologyServer {

    private String serverUrl;
    private boolean copyrightEnabled = false;

    public FossologyServer() {
    }

    public FossologyServer(final String serverUrl, final boolean copyrightEnabled) {
        super();
        this.serverUrl = serverUrl;
        this.copyrightEnabled = copyrightEnabled;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public boolean isCopyrightEnabled() {
        return copyrightEnabled;
    }

    public void setCopyrightEnabled(final boolean copyrightEnabled) {
        this.copyrightEnabled = copyrightEnabled;
    }

    /**
     * Copies each field onto a fresh instance, so setters called on one object do not change the
     * other.
     */
    public FossologyServer copy() {
        final FossologyServer server = new FossologyServer();
        server.serverUrl = this.serverUrl;
        server.copyrightEnabled = this.copyrightEnabled;
        return server;
    }
}
