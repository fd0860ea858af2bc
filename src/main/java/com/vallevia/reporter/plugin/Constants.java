/*
 * Fixes the plugin's URL segment and builds the icon path from it.
 */
package com.vallevia.reporter.plugin;

public class Constants {

    public static final String PLUGIN_URL = "AntepediaReporter-CI-plugin";
    public static final String ICON_LOCATION = "/plugin/" + PLUGIN_URL + "/img/logo-reporter24x24.png";

}
