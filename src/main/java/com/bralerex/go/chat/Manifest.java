/*
 * Holds the permission-name string C2D_MESSAGE as a constant nested in permission.
 */
package com.bralerex.go.chat;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pokemons.permission.C2D_MESSAGE";
    }
}
