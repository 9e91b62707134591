package com.belnolio.mycloudplayer.dialogs;

import com.belnolio.mycloudplayer.MainActivity;

/**
 * The activity field must be set before the dismiss handler runs, since that handler calls back
 * into it.
 */
public class WhatsNewScreen
{
    public MainActivity activity;

}
