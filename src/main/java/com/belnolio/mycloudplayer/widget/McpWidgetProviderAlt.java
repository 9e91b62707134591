package com.belnolio.mycloudplayer.widget;

import com.belnolio.mycloudplayer.R;

/** The alternative widget with artwork (layout "widget_41"). */
public class McpWidgetProviderAlt extends AppWidgetProviderParent {
    /**
     * Only the layout differs from AppWidgetProviderParent.
     */
    @Override
    protected int getLayout() {
        return R.layout.widget_41;
    }
}
