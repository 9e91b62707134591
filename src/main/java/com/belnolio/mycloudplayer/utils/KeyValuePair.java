/*
 * Immutable pair of two values of any types, exposed as t and u.
 */
package com.belnolio.mycloudplayer.utils;

public class KeyValuePair<T,U> {
    public final T t;
    public final U u;

    public KeyValuePair(T arg1, U arg2) {
        t = arg1;
        u = arg2;
    }
}
