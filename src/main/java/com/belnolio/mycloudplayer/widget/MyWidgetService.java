package com.belnolio.mycloudplayer.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/** Hosts the widgets' queue list; rows come from WidgetFactory. */
public class MyWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // The intent, with its widget id, is not passed on to WidgetFactory.
        return new WidgetFactory(getApplicationContext());
    }
}
