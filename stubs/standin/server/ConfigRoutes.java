/*
 * Stand-in (not the real service): the server-config endpoint the app downloads at start and at login
 * (CommonService.serverConfig, ServerConfigManager.loadRemote). It hands out every base address of the
 * stand-in server, all on this machine.
 */
package standin.server;

import org.json.JSONObject;

public class ConfigRoutes {

    public static void register(final StandInServer server) {
        // ServerConfigUrl = url(): CommonService appends "server/configs" to a URL without a path
        server.route("GET", "/server/configs", ex -> ex.dataResult2(200, "", config(server), 0));
    }

    /** The config as ServerConfigModel reads it. */
    static JSONObject config(StandInServer server) throws Exception {
        String url = server.url();
        return new JSONObject()
                .put("ssoUri", url + "sso/")
                .put("uamUri", url + "uam/")
                .put("uamApiUri", url + "uam/api/")
                .put("storeUri", url + "store/")
                .put("diskUri", url + "disk/")
                .put("blogUri", url + "blog/")
                .put("toDoUri", url + "todo/")
                .put("locationShareUri", url + "location/")
                .put("specialUri", url + "special/")
                .put("androidCheckUri", url + "app/android/check")
                .put("androidDownloadUri", url + "app/android/download")
                .put("embTcpUri", server.tcpAddress); // "host:port" of the TCP message server (MessageRoutes)
    }
}
