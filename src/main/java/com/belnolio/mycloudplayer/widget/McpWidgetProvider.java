package com.belnolio.mycloudplayer.widget;

/** The 4x1 widget (layout "widget", no artwork). */
public class McpWidgetProvider extends AppWidgetProviderParent {
}
