package com.belnolio.mycloudplayer.utils;

/**
 * Base of ExposedPathParser (which re-exposes it under a public name); nothing in the app calls
 * either, so it declares no members.
 */
public class PathParser {
}
