// Stand-in for the organizations' appointment web services, for tests and the start command: not part of the app.
// Answers GetAppointmentDetails and RespondToWaitListOffer in XML from stubs/data/appointments.txt and the request.
package com.brivitra.patientengagement.stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The appointment calls under an organization's url path (e.g. "/northriver"):
 * GET …/api/GetAppointmentDetails?csn=… answers {@code <Appointments>} holding the appointment of
 * that organization with that csn (none: 404); POST …/api/RespondToWaitListOffer with JSON
 * {"offerId":…,"accept":…} answers a {@code RespondToOfferResponse}.
 */
final class AppointmentStandIn {

    private static final String NS = "xmlns=\"urn:mychart:service:2014\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"";

    private final Path organizationsFile;
    private final Path appointmentsFile;

    AppointmentStandIn(Path organizationsFile, Path appointmentsFile) {
        this.organizationsFile = organizationsFile;
        this.appointmentsFile = appointmentsFile;
    }

    /** The XML answering the call, "" for an unknown appointment, or null when the path is no appointment call. */
    String answer(String method, String path, String rawQuery, String body) throws IOException {
        String org = null;
        String call = null;
        for (Map<String, String> organization : StandInServer.readOrganizations(organizationsFile)) {
            String url = organization.getOrDefault("url", "");
            String orgPath = url.startsWith("{base}") ? url.substring("{base}".length()).replaceAll("/+$", "") : null;
            if (orgPath != null && path.startsWith(orgPath + "/api/")) {
                org = organization.get("OrgID");
                call = path.substring(orgPath.length());
            }
        }
        if (org == null) {
            return null;
        }
        List<Map<String, String>> appointments = StandInServer.readBlocks(appointmentsFile, "appointment");
        if ("GET".equals(method) && call.equals("/api/GetAppointmentDetails")) {
            Map<String, String> appointment = find(appointments, org, "csn", parameter(rawQuery, "csn"));
            return appointment == null ? "" : "<Appointments " + NS + ">" + appointmentXml(appointment) + "</Appointments>";
        }
        if ("POST".equals(method) && call.equals("/api/RespondToWaitListOffer")) {
            Map<String, String> offered = find(appointments, org, "offerId", jsonValue(body, "offerId"));
            if (offered == null) {
                return "<RespondToOfferResponse " + NS + "><ResponseStatus>Failure</ResponseStatus><OfferStatus>Expired</OfferStatus></RespondToOfferResponse>";
            }
            boolean accept = "true".equals(jsonValue(body, "accept"));
            Map<String, String> booked = accept ? find(appointments, org, "csn", offered.get("offerCsn")) : null;
            return "<RespondToOfferResponse " + NS + "><ResponseStatus>Success</ResponseStatus><OfferStatus>"
                    + (accept ? "Accepted" : "Declined") + "</OfferStatus>"
                    + (booked == null ? "" : appointmentXml(booked)) + "</RespondToOfferResponse>";
        }
        return null;
    }

    private static String appointmentXml(Map<String, String> a) {
        StringBuilder xml = new StringBuilder("<Appointment>");
        element(xml, "DAT", a.get("dat"));
        element(xml, "Csn", a.get("csn"));
        element(xml, "Date", a.get("date"));
        if (a.containsKey("visitType")) {
            xml.append("<VisitType><Name>").append(escape(a.get("visitType"))).append("</Name></VisitType>");
        }
        xml.append("<PrimaryDepartment>");
        element(xml, "Name", a.get("department"));
        element(xml, "Phone", a.get("departmentPhone"));
        xml.append("</PrimaryDepartment>");
        element(xml, "IsTelemedicine", a.getOrDefault("telemedicine", "false"));
        element(xml, "CanJoinVideoVisit", a.getOrDefault("canJoinVideoVisit", "false"));
        element(xml, "CanReschedule", a.getOrDefault("canReschedule", "false"));
        element(xml, "CancelDirectAllowed", a.getOrDefault("cancelDirectAllowed", "false"));
        element(xml, "CancelRequestAllowed", a.getOrDefault("cancelRequestAllowed", "false"));
        if (a.containsKey("offerId")) {
            xml.append("<WaitListEntry><OfferID>").append(escape(a.get("offerId"))).append("</OfferID></WaitListEntry>");
        }
        xml.append("<orgInfo><OrganizationID>").append(escape(a.get("org"))).append("</OrganizationID></orgInfo>");
        return xml.append("</Appointment>").toString();
    }

    private static void element(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
        }
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String org, String field, String value) {
        for (Map<String, String> row : rows) {
            if (org.equals(row.get("org")) && value != null && value.equals(row.get(field))) {
                return row;
            }
        }
        return null;
    }

    private static String parameter(String rawQuery, String name) {
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** A top-level string or boolean value of a flat JSON object. */
    private static String jsonValue(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"([^\"]*)\"|true|false)").matcher(json == null ? "" : json);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
