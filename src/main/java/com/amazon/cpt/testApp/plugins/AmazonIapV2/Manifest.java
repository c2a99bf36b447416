/*
 * Exposes the app's C2D_MESSAGE permission name as a constant for this package.
 */
package com.amazon.cpt.testApp.plugins.AmazonIapV2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.briletia.tap.blast.match3.puzzle.permission.C2D_MESSAGE";
    }
}
