package com.belnolio.mycloudplayer.dialogs;

/**
 * Holds no members; the click behaviour lives in GenericDialog$1.
 */
public class GenericDialog
{
}
