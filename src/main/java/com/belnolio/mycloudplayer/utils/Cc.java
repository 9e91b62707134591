/*
 * Declares an empty public class with no fields or methods.
 */
package com.belnolio.mycloudplayer.utils;

public class Cc {
}
