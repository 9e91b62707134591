package com.belnolio.mycloudplayer.dialogs;

/**
 * Holds no members.
 */
public class AboutScreen {
}
