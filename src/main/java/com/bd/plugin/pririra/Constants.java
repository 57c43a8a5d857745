/*
 * Holds the production server value taken from PririraConstants.
 */
package com.bd.plugin.pririra;

import com.pririra.launcher.PririraConstants;

public final class Constants {
    public static final String productionServer = PririraConstants.PRIRIRA_PRODUCTION_SERVER; //운영
}
