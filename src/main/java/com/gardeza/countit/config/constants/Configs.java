/*
 * Build-wide names and switches; APP_BASE_NAME prefixes the preferences file and database names.
 */
package com.gardeza.countit.config.constants;

public class Configs {

    public static final String APP_BASE_NAME = "inventory";

    public static final boolean INTERSTITIAL_ADS_ENABLED = false;

    public static final String GOOGLE_PLAY_LINK = "market://details?id=com.gardeza.inventory";

}
