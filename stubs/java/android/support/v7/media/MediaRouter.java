// Stand-in for mediarouter-v7's MediaRouter (not served by any registry): only the route type this app uses.
package android.support.v7.media;

public final class MediaRouter {
    private MediaRouter() {
    }

    public static final class RouteInfo {
        private final String name;

        RouteInfo(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
