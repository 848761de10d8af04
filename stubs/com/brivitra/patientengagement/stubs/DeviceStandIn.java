// Stand-in for an organization's push device registration calls, served by StandInServer for tests and the
// start command: not part of the app. Registrations are kept in memory while the server runs.
package com.brivitra.patientengagement.stubs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST …/api/RegisterDevice {userId, pushToken, platform, detailedNotifications} gives a new
 * registrationId with push on; POST …/api/UpdateDevice {registrationId, pushToken, pushEnabled,
 * detailedNotifications} stores the device's token and push switch. Each answers {success,
 * registrationId, errorMessage}.
 */
public final class DeviceStandIn {

    private final Map<String, Map<String, Object>> devices = new ConcurrentHashMap<>();

    /** The device registered under registrationId as last sent (with pushEnabled), or null. */
    public Map<String, Object> device(String registrationId) {
        return devices.get(registrationId);
    }

    /** The answer to a device call, or null when method and path are no device call. */
    Object answer(String method, String path, String body) {
        if (!"POST".equals(method)) {
            return null;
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
