// Stand-in for an organization's login calls and for MyChart Central's access-token call, served by
// StandInServer for tests and the start command: not part of the app. Answers come from
// stubs/data/organizations.txt and stubs/data/users.txt and the request.
package com.brivitra.patientengagement.stubs;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

/**
 * An organization's calls sit under the path of its phonebook url ("{base}/northriver/" gives
 * /northriver): POST /authenticate (password), _2015/auth/device/authenticate (device token),
 * _2016/token/authenticate and _2021/token/authenticate (token, with and without username),
 * _2021/oauthtoken/authenticate (OAuth or central access token), _2025/Passkey/Authenticate
 * (passkey credential), _2025/Passkey/GeneratePasskeyGetParams, GeneratePasskeyCreateParams and CreatePasskey, /api/GetPatientAccesses, /api/GetOIDCFederatedLogout, /api/GetTwoFactorInformation and /api/RegisterDeviceLogin, /api/MyChartCentral/PreloginQuery
 * and /api/UniversalLogin/Audit (GET or POST), and GET of its loginConfigUrl. MyChart Central's
 * access-token call is a GET of the path in an organization's option.MYCHARTCENTRALENDPOINT. Its option.SIGNUPURL is
 * its sign-up page (GET and POST).
 */
final class LoginStandIn {

    private static final List<String> AUTHENTICATE_CALLS = List.of("/authenticate", "_2015/auth/device/authenticate",
            "_2016/token/authenticate", "_2021/token/authenticate", "_2021/oauthtoken/authenticate",
            "_2025/Passkey/Authenticate");
    /** The statuses a user row's "status" may give (LoginStatus names and codes); no status is Success. */
    private static final Map<String, String> ROW_STATUSES = Map.of("Success", "1", "PasswordExpired", "3",
            "LoginInactive", "4", "LoginDeleted", "5", "LoginExpired", "6");
    private static final String FAILED = "2";
    private static final String REDIRECT_TO_HOME = "40";
    private static final String INVALID_AUTH_TOKEN = "4002";
    private static final String DEVICE_NOT_FOUND = "4005";
    private static final int CENTRAL_TOKEN_SECONDS = 3600;
    private static final String PASSKEY_CALLS = "_2025/Passkey/";

    /** A central access token this server issued: good at orgId for the user with username until expiresAt. */
    private record IssuedToken(String orgId, String username, long expiresAt) {
    }

    private final Path organizationsFile;
    private final Path usersFile;
    private final Map<String, IssuedToken> issuedTokens = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> auditEntries = new CopyOnWriteArrayList<>();
    /** Per OrgID, the accountId of the user last signed in there (the app's session) and the passkey challenge issued to them. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> createChallenges = new ConcurrentHashMap<>();
    /** Passkey credential ids (base64url) registered by CreatePasskey, to the accountId. */
    private final Map<String, String> registeredPasskeys = new ConcurrentHashMap<>();
    /** The user rows of the accounts made on the sign-up pages, as users.txt would give them. */
    private final List<Map<String, String>> signedUp = new CopyOnWriteArrayList<>();

    LoginStandIn(Path organizationsFile, Path usersFile) {
        this.organizationsFile = organizationsFile;
        this.usersFile = usersFile;
    }

    /**
     * The JSON value answering the call, or null when no call has this method and path. base is the
     * server's address as the client reached it. A body that is not a JSON object throws
     * IllegalArgumentException.
     */
    Object answer(String method, String path, String rawQuery, String body, String base) throws IOException {
        List<Map<String, String>> organizations = StandInServer.readOrganizations(organizationsFile);
        for (Map<String, String> organization : organizations) {
            String orgPath = pathOf(organization.get("url"));
            String call = orgPath != null && path.startsWith(orgPath) ? path.substring(orgPath.length()) : "";
            if ("GET".equals(method) && path.equals(pathOf(organization.get("loginConfigUrl")))) {
                return loginConfiguration(organization, base);
            } else if (call.equals("/api/MyChartCentral/PreloginQuery") || call.equals("/api/UniversalLogin/Audit")) {
                // The app sends these with its parameters in the query (GET); a JSON body (POST) is read alike.
                Map<String, Object> request = "POST".equals(method) ? Json.parseObject(body) : new HashMap<>(query(rawQuery));
                return call.endsWith("/Audit") ? audit(organization, request) : preloginQuery(organization, request);
            } else if (path.equals(pathOf(organization.get("option.SIGNUPURL")))) {
                return signUp(organization, method, query("POST".equals(method) ? body : rawQuery));
            }
        }
        if ("GET".equals(method)) {
            for (Map<String, String> organization : organizations) {
                if (path.equals(pathOf(organization.get("option.MYCHARTCENTRALENDPOINT")))) {
                    return centralAccessToken(organization, query(rawQuery));
                }
            }
            return null;
        }
        if (!"POST".equals(method)) {
            return null;
        }
        for (Map<String, String> organization : organizations) {
            String orgPath = pathOf(organization.get("url"));
            if (orgPath == null || !path.startsWith(orgPath)) {
                continue;
            }
            String call = path.substring(orgPath.length());
            if (AUTHENTICATE_CALLS.contains(call)) {
                return authenticate(organization, organizations, call, Json.parseObject(body), base);
            } else if (call.equals("/api/GetPatientAccesses")) {
                return patientAccesses(organization, Json.parseObject(body));
            } else if (call.equals("/api/GetOIDCFederatedLogout")) {
                return federatedLogout(organization, Json.parseObject(body), base);
            } else if (call.equals("/api/GetTwoFactorInformation")) {
                return twoFactorInformation(organization, Json.parseObject(body));
            } else if (call.equals("/api/RegisterDeviceLogin")) {
                return deviceLogin(organization, Json.parseObject(body));
            } else if (call.startsWith(PASSKEY_CALLS)) {
                return passkey(organization, call.substring(PASSKEY_CALLS.length()), Json.parseObject(body), base);
            }
        }
        return null;
    }

    /**
     * The organization's login configuration (OrganizationLogin.LoginConfiguration): features from
     * server.loginFeatures, SSO methods from server.loginMethods ("name | uri | icon" items split by ";"),
     * the banner from server.loginBanner, server.loginBannerWarning and server.loginMoreInfoUrl, and help
     * links from its option.FAQURL, option.SUPPORTEMAILADDRESS and option.SUPPORTPHONENUMBER.
     */
    private static Map<String, Object> loginConfiguration(Map<String, String> organization, String base) {
        List<Object> methods = new ArrayList<>();
        for (String item : organization.getOrDefault(StandInServer.SERVER_PREFIX + "loginMethods", "").split(";")) {
            String[] parts = item.split("\\|");
            if (parts.length >= 2) {
                methods.add(Json.object("name", parts[0].trim(), "uri", parts[1].trim().replace("{base}", base),
                        "iconName", parts.length > 2 ? parts[2].trim() : ""));
            }
        }
        List<Object> help = new ArrayList<>();
        String faq = organization.get("option.FAQURL");
        String mail = organization.get("option.SUPPORTEMAILADDRESS");
        String phone = organization.get("option.SUPPORTPHONENUMBER");
        if (faq != null) {
            help.add(Json.object("name", "FAQ", "uri", faq.replace("{base}", base), "appUriType", "FAQ"));
        }
        if (mail != null) {
            help.add(Json.object("name", "Email", "uri", "mailto:" + mail, "appUriType", "Mail", "nativeAppUriTarget", mail));
        }
        if (phone != null) {
            help.add(Json.object("name", "Phone", "uri", "tel:" + phone, "appUriType", "Phone", "nativeAppUriTarget", phone));
        }
        String moreInfo = organization.getOrDefault(StandInServer.SERVER_PREFIX + "loginMoreInfoUrl", "");
        return Json.object("features", list(organization.get(StandInServer.SERVER_PREFIX + "loginFeatures")),
                "loginMethods", methods, "loginFeatures", help,
                "infoBannerText", organization.getOrDefault(StandInServer.SERVER_PREFIX + "loginBanner", ""),
                "infoBannerIsWarning", Boolean.parseBoolean(organization.get(StandInServer.SERVER_PREFIX + "loginBannerWarning")),
                "moreInfoUrl", moreInfo.replace("{base}", base));
    }

    /**
     * Whether the username is an Epic ID (MyChart Central): true when it is the username or epicId of the
     * organization's centralLinked user, or, at MyChart Central itself, the e-mail username of one of its
     * accounts; status 200 either way.
     */
    private Map<String, Object> preloginQuery(Map<String, String> organization, Map<String, Object> request) throws IOException {
        String username = text(request.get("username"));
        boolean atCentral = organization.containsKey("option.MYCHARTCENTRALICBASEURL");
        boolean central = !username.isEmpty() && usersAt(organization.get("OrgID")).stream().anyMatch(user -> Boolean.parseBoolean(user.get("centralLinked"))
                && (username.equalsIgnoreCase(user.get("username")) || username.equalsIgnoreCase(user.get("epicId")))
                || atCentral && username.contains("@") && username.equalsIgnoreCase(user.get("username")));
        return Json.object("responseStatus", 200, "shouldRedirectToCentral", central);
    }

    /** Keeps the audit entry (the organization's OrgID and the request's fields); answers {}. */
    private Map<String, Object> audit(Map<String, String> organization, Map<String, Object> request) {
        Map<String, Object> entry = new HashMap<>(request);
        entry.put("OrgID", organization.get("OrgID"));
        auditEntries.add(entry);
        return Json.object();
    }

    /** The universal-login audit entries received so far, oldest first. */
    List<Map<String, Object>> auditEntries() {
        return List.copyOf(auditEntries);
    }

    private Map<String, Object> authenticate(Map<String, String> organization, List<Map<String, String>> organizations,
                                             String call, Map<String, Object> request, String base) throws IOException {
        String orgId = organization.get("OrgID");
        List<Map<String, String>> users = usersAt(orgId);
        String username = text(request.get("username"));
        String token = text(request.get("token"));
        IssuedToken issued = issuedTokens.get(token);
        String issuedTo = issued != null && issued.orgId().equals(orgId) && issued.expiresAt() > System.currentTimeMillis()
                ? issued.username() : "";
        String credentialId = request.get("credential") instanceof Map<?, ?> credential ? text(credential.get("id")) : "";
        Map<String, String> user = switch (call) {
            case "_2021/token/authenticate" -> find(users, "token", token);
            case "_2021/oauthtoken/authenticate" -> issuedTo.isEmpty() ? find(users, "token", token) : find(users, "username", issuedTo);
            case "_2025/Passkey/Authenticate" -> users.stream().filter(u -> passkeyIds(u).contains(credentialId)).findFirst().orElse(null);
            default -> find(users, "username", username);
        };
        if (user == null || (!username.isEmpty() && !username.equalsIgnoreCase(user.get("username")))) {
            return Json.object("loginStatus", FAILED);
        }

        String home = user.getOrDefault("homeOrg", orgId);
        if (!home.equals(orgId)) {
            Map<String, String> homeOrganization = organizations.stream().filter(o -> home.equals(o.get("OrgID")))
                    .findFirst().orElseThrow(() -> new IllegalStateException("users.txt: homeOrg " + home + " is no organization"));
            return Json.object("loginStatus", REDIRECT_TO_HOME,
                    "userData", Json.object("homeUrl", base + pathOf(homeOrganization.get("url")) + call));
        }

        // The other calls found the user by their token or passkey.
        String refused = switch (call) {
            case "/authenticate" -> text(request.get("password")).equals(user.get("password")) ? null : FAILED;
            case "_2016/token/authenticate" -> token.equals(user.get("token")) ? null : FAILED;
            case "_2015/auth/device/authenticate" -> user.getOrDefault("deviceToken", "").isEmpty() ? DEVICE_NOT_FOUND
                    : user.get("deviceToken").equals(text(request.get("deviceToken"))) ? null : INVALID_AUTH_TOKEN;
            default -> null;
        };
        if (refused != null) {
            return Json.object("loginStatus", refused);
        }
        String status = Objects.requireNonNull(ROW_STATUSES.get(user.getOrDefault("status", "Success")),
                "users.txt: unknown status " + user.get("status"));
        if (status.equals("1")) {
            sessions.put(orgId, user.get("accountId"));
        }
        boolean remoteSubjects = proxySubjects(user.get("accountId")).stream().anyMatch(p -> Boolean.parseBoolean(p.get("remote")));
        Map<String, Object> userData = userData(user);
        if (Boolean.TRUE.equals(request.get("useLegacyAuthentication"))) {
            userData.put("featureInformation", Json.object("enabledFeatures", list(user.getOrDefault("legacySecurityPoints", user.get("securityPoints")))));
        } else if (user.containsKey("ticketEncryption")) {
            userData.put("selectedEncryptionMethod", user.get("ticketEncryption"));
            userData.put("patientData", accesses(user.get("accountId"), false, "securityPoints"));
        }
        return Json.object("loginStatus", status, "userData", userData,
                "loginData", Json.object("twoFactorStatus", user.getOrDefault("twoFactor", "NotRequired"),
                        "remoteProxyFollowUpRequired", remoteSubjects),
                "serverData", Json.object("readOnlyServer", false, "showTerms", user.getOrDefault("terms", "DoNotShow")));
    }

    /** The user row as MyChartUser; featuresYYYY fields become availableYYYYFeatures. */
    private static Map<String, Object> userData(Map<String, String> user) {
        Map<String, Object> data = Json.object("accountId", user.get("accountId"), "username", user.get("username"),
                "nickname", user.get("nickname"), "isPatient", Boolean.parseBoolean(user.get("isPatient")), "homeUrl", "");
        for (Map.Entry<String, String> field : user.entrySet()) {
            if (field.getKey().matches("features\\d{4}")) {
                data.put("available" + field.getKey().substring("features".length()) + "Features", list(field.getValue()));
            }
        }
        data.put("featureInformation", Json.object("enabledFeatures", list(user.get("securityPoints"))));
        data.put("allowedHosts", list(user.get("allowedHosts")));
        return data;
    }

    /**
     * The passkey calls: GeneratePasskeyGetParams (a fresh challenge, rpId the server's host, and the passkeys of the
     * user whose username or epicId is the request's email), and for the user signed in at the organization
     * GeneratePasskeyCreateParams (a challenge and the user) and CreatePasskey (registers the rawId when the
     * request names the organization and its clientDataJSON carries that challenge); these two answer authExpired when no one is signed in there.
     */
    private Map<String, Object> passkey(Map<String, String> organization, String call, Map<String, Object> request,
                                        String base) throws IOException {
        String orgId = organization.get("OrgID");
        String rpId = URI.create(base).getHost();
        String challenge = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        if (call.equals("GeneratePasskeyGetParams")) {
            String email = text(request.get("email"));
            Map<String, String> user = usersAt(orgId).stream().filter(u -> !email.isEmpty()
                    && (email.equalsIgnoreCase(u.get("username")) || email.equalsIgnoreCase(u.get("epicId")))).findFirst().orElse(null);
            return Json.object("challenge", challenge, "rpId", rpId, "timeout", 60000, "userVerification", "preferred",
                    "allowCredentials", user == null ? null : descriptors(user));
        }
        Map<String, String> user = find(usersAt(orgId), "accountId", sessions.getOrDefault(orgId, ""));
        if (user == null) {
            return call.equals("GeneratePasskeyCreateParams") || call.equals("CreatePasskey") ? Json.object("authExpired", true) : null;
        }
        if (call.equals("GeneratePasskeyCreateParams")) {
            createChallenges.put(orgId, challenge);
            return Json.object("attestation", "none", "challenge", challenge, "excludeCredentials", descriptors(user),
                    "authenticatorSelectionParams", Json.object("residentKey", "required", "userVerification", "preferred"),
                    "publicKeyCredParams", List.of(Json.object("type", "public-key", "alg", -7)),
                    "relyingParty", Json.object("id", rpId, "name", organization.get("name")), "timeout", 60000,
                    "user", Json.object("id", Base64.getEncoder().encodeToString(user.get("accountId").getBytes(StandardCharsets.UTF_8)),
                            "name", user.get("username"), "displayName", user.get("nickname")));
        } else if (call.equals("CreatePasskey")) {
            Map<String, Object> clientData = Json.parseObject(new String(Base64.getDecoder().decode(text(request.get("clientDataJSON"))),
                    StandardCharsets.UTF_8));
            boolean answered = orgId.equals(text(request.get("orgId"))) && base64Url(text(createChallenges.get(orgId))).equals(text(clientData.get("challenge")));
            if (answered && !text(request.get("rawId")).isEmpty()) {
                registeredPasskeys.put(base64Url(text(request.get("rawId"))), user.get("accountId"));
            }
            return Json.object("success", answered);
        }
        return null;
    }

    /** The user's passkey credential ids, base64url: those in users.txt and those CreatePasskey registered. */
    private List<String> passkeyIds(Map<String, String> user) {
        List<String> ids = new ArrayList<>(list(user.get("passkeyIds")));
        registeredPasskeys.forEach((id, accountId) -> {
            if (accountId.equals(user.get("accountId"))) {
                ids.add(id);
            }
        });
        return ids;
    }

    private List<Object> descriptors(Map<String, String> user) {
        return passkeyIds(user).stream().map(id -> (Object) Json.object("type", "public-key",
                "id", Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(id)))).toList();
    }

    private static String base64Url(String base64) {
        return base64.replace('+', '-').replace('/', '_').replaceAll("=+$", "");
    }

    /** The user's proxy subjects as MyChartPatient objects, with their legacySecurityPoints where given; remote ones only when useRemoteSubjects. */
    private List<Object> patientAccesses(Map<String, String> organization, Map<String, Object> request) throws IOException {
        String userId = text(request.get("userId"));
        if (find(usersAt(organization.get("OrgID")), "accountId", userId) == null) {
            return List.of();
        }
        return accesses(userId, Boolean.TRUE.equals(request.get("useRemoteSubjects")), "legacySecurityPoints");
    }

    /** The user's proxy subjects as patient accesses (remote ones when asked), granted the field's security points (else securityPoints). */
    private List<Object> accesses(String userId, boolean useRemoteSubjects, String pointsField) throws IOException {
        List<Object> patients = new ArrayList<>();
        for (Map<String, String> subject : proxySubjects(userId)) {
            if (Boolean.parseBoolean(subject.get("remote")) && !useRemoteSubjects) {
                continue;
            }
            patients.add(Json.object("accountId", subject.get("accountId"), "nickname", subject.get("nickname"),
                    "relationshipID", subject.get("relationshipID"), "internalPatientID", subject.get("internalPatientID"),
                    "featureInformation", Json.object("enabledFeatures", list(subject.getOrDefault(pointsField, subject.get("securityPoints"))))));
        }
        return patients;
    }

    /** The user's twoFactorDestinations and allowTrustedDevices; the email's name and all phone digits but the last two masked. Null for no user. */
    private Map<String, Object> twoFactorInformation(Map<String, String> organization, Map<String, Object> request) throws IOException {
        Map<String, String> user = find(usersAt(organization.get("OrgID")), "accountId", text(request.get("userId")));
        return user == null ? null : Json.object("destinations", list(user.get("twoFactorDestinations")),
                "allowTrustedDevices", Boolean.parseBoolean(user.get("allowTrustedDevices")),
                "maskedEmail", text(user.get("email")).replaceAll("^[^@]+", "***"),
                "maskedPhone", text(user.get("phone")).replaceAll("\\d(?=.*\\d{2})", "*"));
    }

    /** The deviceToken of the organization's user with the request's userId: {success, deviceToken}, or no success without one. */
    private Map<String, Object> deviceLogin(Map<String, String> organization, Map<String, Object> request) throws IOException {
        Map<String, String> user = find(usersAt(organization.get("OrgID")), "accountId", text(request.get("userId")));
        String token = user == null ? "" : text(user.get("deviceToken"));
        return token.isEmpty() ? Json.object("success", false, "errorMessage", "No device login") : Json.object("success", true, "deviceToken", token);
    }

    /** The organization's server.oidcLogoutUrl for one of its users; {} otherwise. */
    private Map<String, Object> federatedLogout(Map<String, String> organization, Map<String, Object> request,
                                                String base) throws IOException {
        String logoutUrl = organization.get(StandInServer.SERVER_PREFIX + "oidcLogoutUrl");
        boolean known = find(usersAt(organization.get("OrgID")), "accountId", text(request.get("userId"))) != null;
        return known && logoutUrl != null ? Json.object("mobileLogoutUrl", logoutUrl.replace("{base}", base)) : Json.object();
    }

    /**
     * For the organization whose endpoint was called: a new token for its user with centralLinked = true,
     * an empty token with a positive expiresIn when it has none, and an empty token expiring at 0 for a
     * response_type other than token.
     */
    private Map<String, Object> centralAccessToken(Map<String, String> organization, Map<String, String> query)
            throws IOException {
        if (!"token".equals(query.get("response_type"))) {
            return Json.object("accessToken", "", "expiresIn", 0);
        }
        Map<String, String> linked = find(usersAt(organization.get("OrgID")), "centralLinked", "true");
        String token = "";
        if (linked != null) {
            token = "central-" + UUID.randomUUID();
            issuedTokens.put(token, new IssuedToken(organization.get("OrgID"), linked.get("username"),
                    System.currentTimeMillis() + CENTRAL_TOKEN_SECONDS * 1000L));
        }
        return Json.object("accessToken", token, "expiresIn", CENTRAL_TOKEN_SECONDS);
    }

    /**
     * The sign-up page, an HTML form of username, password and nickname that keeps the page's deeplink parameter.
     * Its POST makes the account at the organization with a new login token and sends the browser (a URI: a
     * redirect) to epichttp://postsignuplogin with the username, token and deeplink; a blank username or password
     * or a username the organization knows gives the form again with the reason.
     */
    private Object signUp(Map<String, String> organization, String method, Map<String, String> fields) throws IOException {
        String orgId = organization.get("OrgID");
        String username = fields.getOrDefault("username", "").trim();
        String password = fields.getOrDefault("password", "");
        String deepLink = fields.getOrDefault("deeplink", "");
        String problem = !"POST".equals(method) ? "" : username.isEmpty() || password.isEmpty() ? "Enter a username and a password."
                : find(usersAt(orgId), "username", username) != null ? "That username is taken." : null;
        if (problem != null) {
            return "<html><body><h1>Sign up at " + StandInServer.escape(organization.get("name")) + "</h1><p>" + problem
                    + "</p><form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<input name=\"nickname\"><input type=\"hidden\" name=\"deeplink\" value=\"" + StandInServer.escape(deepLink)
                    + "\"><button>Sign up</button></form></body></html>";
        }
        String token = "signup-" + UUID.randomUUID();
        String nickname = fields.getOrDefault("nickname", "").isBlank() ? username : fields.get("nickname").trim();
        signedUp.add(Map.of("org", orgId, "username", username, "password", password, "token", token,
                "accountId", orgId + "-SU-" + (signedUp.size() + 1), "nickname", nickname, "isPatient", "true"));
        return URI.create("epichttp://postsignuplogin?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&token=" + token
                + (deepLink.isEmpty() ? "" : "&deeplink=" + URLEncoder.encode(deepLink, StandardCharsets.UTF_8)));
    }

    /** The user rows known at an organization: those with org or homeOrg equal to orgId, and its signed-up accounts. */
    private List<Map<String, String>> usersAt(String orgId) throws IOException {
        return Stream.concat(StandInServer.readBlocks(usersFile, "user").stream(), signedUp.stream())
                .filter(user -> orgId.equals(user.get("org")) || orgId.equals(user.get("homeOrg"))).toList();
    }

    /** The [patient] rows whose proxyOf is accountId. */
    private List<Map<String, String>> proxySubjects(String accountId) throws IOException {
        return StandInServer.readBlocks(usersFile, "patient").stream()
                .filter(patient -> accountId != null && accountId.equals(patient.get("proxyOf"))).toList();
    }

    /** The first row whose field equals value (a username ignoring case); none for an empty value. */
    private static Map<String, String> find(List<Map<String, String>> rows, String field, String value) {
        return rows.stream().filter(row -> !value.isEmpty()
                        && (field.equals("username") ? value.equalsIgnoreCase(row.get(field)) : value.equals(row.get(field))))
                .findFirst().orElse(null);
    }

    static List<String> list(String commaSeparated) {
        return commaSeparated == null || commaSeparated.isBlank() ? List.of()
                : Arrays.stream(commaSeparated.split(",")).map(String::trim).toList();
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /** The path of a data url such as "{base}/northriver/", without trailing slashes; null if none. */
    private static String pathOf(String dataUrl) {
        return dataUrl == null || !dataUrl.startsWith("{base}") ? null : dataUrl.substring("{base}".length()).replaceAll("/+$", "");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            parameters.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return parameters;
    }
}
