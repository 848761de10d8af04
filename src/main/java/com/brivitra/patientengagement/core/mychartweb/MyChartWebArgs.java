/*
 * Bundles everything a MyChart web screen needs to open a page, and lets it travel through a
 * Parcel. Every constructor funnels into the five-argument one, which copies the given parameter
 * list. The seven-argument constructor adds a title and an organization, and the phonebook
 * constructor builds its parameters from organization ids. Parameters can still be appended later
 * with addParameter, and getParameters returns that same live list. writeToParcel and CREATOR must
 * keep the same field order.
 */
package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * What a MyChart web page is opened for: the user, the patient and encounter it shows, the
 * destination page, and the parameters sent with the request for it.
 */
public class MyChartWebArgs implements Parcelable {
    private final UserContext userContext;
    private final PatientContext patientContext;
    private final EncounterContext encounterContext;
    private final String destination;
    private final List<Parameter> parameters;

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext,
                          String destination) {
        // No parameters: the main constructor turns the null into an empty list.
        this(userContext, patientContext, encounterContext, destination, null);
    }

    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String destination,
                          List<Parameter> parameters) {
        // No encounter: it is stored as null.
        this(userContext, patientContext, null, destination, parameters);
    }

    /**
     * @param parameters the parameters of the request; null for none
     */
    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext,
                          String destination, List<Parameter> parameters) {
        this.userContext = userContext;
        this.patientContext = patientContext;
        this.encounterContext = encounterContext;
        this.destination = destination;
        // Copied into a new ArrayList, so the caller's list is never changed by addParameter. A
        // caller's immutable list still leaves this object with a list it can add to.
        this.parameters = parameters == null ? new ArrayList<>() : new ArrayList<>(parameters);
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public PatientContext getPatientContext() {
        return patientContext;
    }

    public EncounterContext getEncounterContext() {
        return encounterContext;
    }

    public String getDestination() {
        return destination;
    }

    /** The parameters of the request, in the order given; empty when there are none. */
    public List<Parameter> getParameters() {
        // Returns the internal list itself, not a copy, so changes made through it alter what is
        // parcelled and sent.
        return parameters;
    }

    // ---- in-app page (MyChartWebViewFragment): title, organization, parcelling

    private String title;
    /**
     * title and organizationInfo are set only by the constructor that takes them; every other
     * constructor path leaves them null.
     */
    private PEOrganizationInfo organizationInfo;

    /**
     * @param title            the page's title for printing; null for the screen's title
     * @param organizationInfo the (external) organization whose site the page is on; null for the user's own
     */
    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, EncounterContext encounterContext,
                          String destination, List<Parameter> parameters, String title, PEOrganizationInfo organizationInfo) {
        this(userContext, patientContext, encounterContext, destination, parameters);
        this.title = title;
        this.organizationInfo = organizationInfo;
    }

    /**
     * A page that needs to know the app's organizations: each phonebook entry's organization id is
     * sent along as an "orgid" parameter.
     *
     * @param phonebook the app's phonebook entries; null for none
     */
    public MyChartWebArgs(UserContext userContext, PatientContext patientContext, String destination,
                          List<IPEPhonebookEntry> phonebook, PEOrganizationInfo organizationInfo) {
        // Sends no encounter and no title; the parameters come only from the phonebook.
        this(userContext, patientContext, null, destination, orgIdParameters(phonebook), null, organizationInfo);
    }

    private static List<Parameter> orgIdParameters(List<IPEPhonebookEntry> phonebook) {
        // Always returns a list, which is empty for a null or empty phonebook.
        List<Parameter> parameters = new ArrayList<>();
        if (phonebook != null) {
            for (IPEPhonebookEntry entry : phonebook) {
                // Entries with a null or empty organization id are skipped. Duplicates are kept:
                // two entries with id 123 give two orgid=123 parameters.
                if (entry.getOrgId() != null && !entry.getOrgId().isEmpty()) {
                    parameters.add(new Parameter("orgid", entry.getOrgId()));
                }
            }
        }
        return parameters;
    }

    public String getTitle() {
        return title;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    /** Adds a parameter to send with the request for the page. */
    public void addParameter(Parameter parameter) {
        // Appends to the same list that getParameters returns and writeToParcel writes.
        parameters.add(parameter);
    }

    /** The session contexts are written as live values (see LiveParcelValues). */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match createFromParcel exactly: the three contexts, then
        // destination, parameters, title and organization.
        LiveParcelValues.write(dest, userContext);
        LiveParcelValues.write(dest, patientContext);
        LiveParcelValues.write(dest, encounterContext);
        dest.writeString(destination);
        // writeTypedList writes a count and then each Parameter; createTypedArrayList with
        // Parameter.CREATOR reads them back in the same order.
        dest.writeTypedList(parameters);
        dest.writeString(title);
        dest.writeParcelable(organizationInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MyChartWebArgs> CREATOR = new Creator<MyChartWebArgs>() {
        @Override
        public MyChartWebArgs createFromParcel(Parcel in) {
            // Reads the fields in the order they were written and goes through the seven-argument
            // constructor, which copies the parameter list once more.
            return new MyChartWebArgs(LiveParcelValues.read(in, UserContext.class),
                    LiveParcelValues.read(in, PatientContext.class),
                    LiveParcelValues.read(in, EncounterContext.class),
                    in.readString(),
                    in.createTypedArrayList(Parameter.CREATOR),
                    in.readString(),
                    in.readParcelable(PEOrganizationInfo.class.getClassLoader()));
        }

        @Override
        public MyChartWebArgs[] newArray(int size) {
            return new MyChartWebArgs[size];
        }
    };
}
