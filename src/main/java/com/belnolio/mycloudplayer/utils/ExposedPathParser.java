/*
 * Subclasses PathParser without adding or overriding any members.
 */
package com.belnolio.mycloudplayer.utils;

public class ExposedPathParser extends PathParser {

}
