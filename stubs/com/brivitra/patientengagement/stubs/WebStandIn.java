// Stand-in for an organization's MyChart web session calls, served by StandInServer for tests and the start
// command: not part of the app. Answers come from stubs/data/users.txt and the request.
package com.brivitra.patientengagement.stubs;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * POST …/api/GetLoginToken {destination, userId, parameters…} gives {loginUrl}: the site's TokenLogin page with a
 * one-time token and the destination, for a user in users.txt ({} otherwise); with an organizationId naming another
 * organization of organizations.txt, also that organization's organizationInfo (external), whether the redirect
 * there is allowed (the user's redirectOrgs name it) and, when the user's signInOrgs name it, requiresLogin with
 * that organization's Login page as loginUrl (its pages need the user's own sign-in there). POST …/api/GetMyChartUrl gives
 * {url}: the destination's page of the site (Home, KeepAlive, KeepAlive.asp, Logout, else inside.asp?mode=…),
 * with the request's parameters in the query. The site is the path before /api/ on this server.
 */
final class WebStandIn {

    private static final Map<String, String> PAGES = Map.of("home", "Home", "switchpatient", "Home",
            "keepalive", "KeepAlive", "keepaliveasp", "KeepAlive.asp", "logout", "Logout");

    private final Path organizationsFile;
    private final Path usersFile;

    WebStandIn(Path organizationsFile, Path usersFile) {
        this.organizationsFile = organizationsFile;
        this.usersFile = usersFile;
    }

    /** The answer to a web session call, or null when method and path are no such call. */
    Object answer(String method, String path, String body, String base) throws IOException {
        int api = path.indexOf("/api/");
        String call = api < 0 ? "" : path.substring(api);
        if (!"POST".equals(method) || !(call.equals("/api/GetLoginToken") || call.equals("/api/GetMyChartUrl"))) {
            return null;
        }
        Map<String, Object> request = Json.parseObject(body);
        String site = base + path.substring(0, api) + "/";
        String destination = String.valueOf(request.getOrDefault("destination", "home"));
        StringBuilder query = new StringBuilder();
        if (request.get("parameters") instanceof List<?> parameters) {
            for (Object parameter : parameters) {
                Map<?, ?> pair = (Map<?, ?>) parameter;
                query.append('&').append(encode(pair.get("name"))).append('=').append(encode(pair.get("value")));
            }
        }
        if (call.endsWith("GetMyChartUrl")) {
            String page = PAGES.get(destination);
            String url = site + (page == null ? "inside.asp?mode=" + encode(destination) + query
                    : page + (query.length() > 0 ? "?" + query.substring(1) : ""));
            return Json.object("url", url);
        }
        Map<String, String> user = StandInServer.readBlocks(usersFile, "user").stream()
                .filter(row -> String.valueOf(request.get("userId")).equals(row.get("accountId"))).findFirst().orElse(null);
        if (user == null) {
            return Json.object();
        }
        Map<String, Object> answer = Json.object("loginUrl", site + "TokenLogin?token=" + UUID.randomUUID() + "&mode="
                + encode(destination) + query);
        for (Map<String, String> other : StandInServer.readOrganizations(organizationsFile)) {
            String url = other.get("url").replace("{base}", base);
            if (other.get("OrgID").equals(request.get("organizationId")) && !url.equals(site)) {
                answer.put("organizationInfo", Json.object("organizationId", other.get("OrgID"), "organizationName", other.get("name"),
                        "logoUrl", other.getOrDefault("imageHandle", "").replace("{base}", base), "external", true));
                answer.put("redirectAllowed", LoginStandIn.list(user.get("redirectOrgs")).contains(other.get("OrgID")));
                if (LoginStandIn.list(user.get("signInOrgs")).contains(other.get("OrgID"))) {
                    answer.put("requiresLogin", true);
                    answer.put("loginUrl", url + "Login");
                }
            }
        }
        return answer;
    }

    private static String encode(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
