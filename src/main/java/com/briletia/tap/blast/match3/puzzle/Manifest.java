/*
 * Exposes one permission name string as a constant in a nested class, with no state.
 */
package com.briletia.tap.blast.match3.puzzle;

public final class Manifest
{

    public Manifest()
    {
    }

    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.briletia.tap.blast.match3.puzzle.permission.C2D_MESSAGE";

    }
}
