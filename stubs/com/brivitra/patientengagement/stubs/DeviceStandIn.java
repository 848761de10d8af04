// Stand-in for an organization's device registration calls, served by StandInServer for tests and the
// start command: not part of the app. Push registrations are kept in memory while the server runs; device
// login tokens come from stubs/data/users.txt.
package com.brivitra.patientengagement.stubs;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST …/api/RegisterDevice {userId, pushToken, platform, detailedNotifications} gives a new
 * registrationId with push on; POST …/api/UpdateDevice {registrationId, pushToken, pushEnabled,
 * detailedNotifications} stores the device's token and push switch. Each answers {success,
 * registrationId, errorMessage}. POST …/api/RegisterDeviceLogin {userId} answers {success,
 * deviceToken}: the deviceToken of the user with that accountId in users.txt.
 */
public final class DeviceStandIn {

    private final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();
    private final Path usersFile;

    DeviceStandIn(Path usersFile) {
        this.usersFile = usersFile;
    }

    /** The device registered under registrationId as last sent (with pushEnabled), or null. */
    public Map<String, Object> device(String registrationId) {
        return devices.get(registrationId);
    }

    /** The answer to a device call, or null when method and path are no device call. */
    Object answer(String method, String path, String body) throws IOException {
        if (!"POST".equals(method)) {
            return null;
        }
        if (path.endsWith("/api/RegisterDeviceLogin")) {
            String userId = String.valueOf(Json.parseObject(body).get("userId"));
            String token = StandInServer.readBlocks(usersFile, "user").stream().filter(user -> userId.equals(user.get("accountId")))
                    .map(user -> user.getOrDefault("deviceToken", "")).findFirst().orElse("");
            return token.isEmpty() ? Json.object("success", false, "errorMessage", "No device login") : Json.object("success", true, "deviceToken", token);
        }
        if (path.endsWith("/api/RegisterDevice")) {
            Map<String, Object> request = Json.parseObject(body);
            if (String.valueOf(request.getOrDefault("pushToken", "")).isEmpty()) {
                return Json.object("success", false, "errorMessage", "No push token");
            }
            String registrationId = "device-" + UUID.randomUUID();
            request.put("pushEnabled", true);
            devices.put(registrationId, request);
            return Json.object("success", true, "registrationId", registrationId);
        }
        if (path.endsWith("/api/UpdateDevice")) {
            Map<String, Object> request = Json.parseObject(body);
            Map<String, Object> device = devices.get(String.valueOf(request.get("registrationId")));
            if (device == null) {
                return Json.object("success", false, "errorMessage", "Device not registered");
            }
            device.putAll(request);
            return Json.object("success", true, "registrationId", request.get("registrationId"));
        }
        return null;
    }
}
