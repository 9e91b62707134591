package com.belnolio.mycloudplayer.widget;

import com.belnolio.mycloudplayer.R;

/** The widget with large artwork (layout "widget_42"). */
public class McpWidgetProviderArt extends AppWidgetProviderParent {
    /**
     * Only the layout differs from AppWidgetProviderParent.
     */
    @Override
    protected int getLayout() {
        return R.layout.widget_42;
    }
}
