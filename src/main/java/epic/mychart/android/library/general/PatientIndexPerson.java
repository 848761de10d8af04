/*
 * Wraps one of the user's patient accesses so it can be passed where IPEPatient and
 * IPEPatientIndex are expected. Identity, URLs, tokens, security points and photos all go straight
 * to the wrapped patient. Only the index and the feature load status belong to the wrapper;
 * FeatureFlags keeps a list of these wrappers and finds them by identifier.
 */
package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.authentication.login.models.MyChartPatient;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.images.ImageDownloadListener;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A patient of the signed-in user's patient accesses, together with its index in that list and
 * how far its feature access information has loaded.
 */
public final class PatientIndexPerson implements IPEPatient, IPEPatientIndex {

    private final MyChartPatient patient;
    /**
     * The position in the user's patient accesses, fixed at construction; selecting a patient by
     * this index depends on the list order staying the same.
     */
    private final int patientIndex;
    /**
     * Volatile so a status set on one thread is seen by readers on others.
     */
    private volatile IAuthenticationComponentAPI.FeatureLoadStatus featureLoadStatus;

    public PatientIndexPerson(MyChartPatient patient, int patientIndex) {
        this.patient = patient;
        this.patientIndex = patientIndex;
        // Seeded from the patient, then tracked here only: updateFeatureLoadStatus changes this
        // copy and not the wrapped patient. A null patient throws here.
        this.featureLoadStatus = patient.getFeatureLoadStatus();
    }

    public MyChartPatient getPatient() {
        return patient;
    }

    @Override
    public int getPatientIndex() {
        return patientIndex;
    }

    @Override
    public IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatus() {
        return featureLoadStatus;
    }

    @Override
    public void updateFeatureLoadStatus(IAuthenticationComponentAPI.FeatureLoadStatus status) {
        featureLoadStatus = status;
    }

    /** REL_ID for a proxy access (it has a relationship); null for the user's own access. */
    @Override
    public IAuthenticationComponentAPI.IDType getAccountIdType() {
        String relationship = patient.getRelationshipID();
        // Example: a relationship of "abc" gives REL_ID, while null or "  " gives null, since
        // whitespace alone counts as no relationship.
        return relationship == null || relationship.trim().isEmpty() ? null : IAuthenticationComponentAPI.IDType.REL_ID;
    }

    @Override
    public String getIdentifier() {
        return patient.getIdentifier();
    }

    @Override
    public String getNickname() {
        return patient.getNickname();
    }

    @Override
    public String getWebServiceUrl(UrlType urlType) {
        return patient.getWebServiceUrl(urlType);
    }

    @Override
    public String getAccessToken() {
        return patient.getAccessToken();
    }

    @Override
    public String getSessionAffinityCookie() {
        return patient.getSessionAffinityCookie();
    }

    @Override
    public boolean hasSecurityPoint(String securityPoint) {
        return patient.hasSecurityPoint(securityPoint);
    }

    @Override
    public void getPhoto(Context context, boolean forceReload, ImageDownloadListener listener) {
        patient.getPhoto(context, forceReload, listener);
    }
}
