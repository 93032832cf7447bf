/*
 * Web pages of the NAS stand-in (standin.nas.NasStandIn); it replaces the pages a NAS's firmware
 * serves to the app: GET /info.php (the box's information as JSON: NASInfo, DiRAGInfo, DMSInfo and
 * VDMSInfo, from standin/nas-info.json), the box's icon at the setting icon.url (the PNG resource
 * icon.resource) and its web UI page at the setting presentationPath (standin/nas-index.html: a
 * dixim-nascontrol://play link and an ordinary link). Every value comes from the box's settings
 * (info.*, index.*, vdms.udn, address, macAddress, udn); info.status other than 200 makes
 * /info.php answer with that status and no body.
 */
package standin.nas;

import java.io.InputStream;

public class NasPages {
    private NasPages() {
    }

    public static void install(NasStandIn box) {
        box.handle("/info.php", exchange -> {
            int status = Integer.parseInt(box.get("info.status"));
            if (status != 200) {
                NasStandIn.respond(exchange, status, "text/plain", new byte[0]);
                return;
            }
            NasStandIn.respond(exchange, 200, "application/json; charset=utf-8",
                    box.fill(NasStandIn.resource("/standin/nas-info.json")));
        });
        box.handle(box.get("icon.url"), exchange -> {
            byte[] icon;
            try (InputStream in = NasPages.class.getResourceAsStream(box.get("icon.resource"))) {
                icon = NasStandIn.readAll(in);
            }
            NasStandIn.respond(exchange, 200, box.get("icon.mimetype"), icon);
        });
        box.handle(box.get("presentationPath"), exchange ->
                NasStandIn.respond(exchange, 200, "text/html; charset=utf-8",
                        box.fill(NasStandIn.resource("/standin/nas-index.html"))));
    }
}
