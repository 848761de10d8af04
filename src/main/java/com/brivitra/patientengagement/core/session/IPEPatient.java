package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

/**
 * A patient whose record the signed-in user may open: the user themselves or someone they have
 * proxy access to.
 */
public interface IPEPatient extends IPEPerson {

    /** How far this patient's feature access information has loaded; null when not asked yet. */
    IAuthenticationComponentAPI.FeatureLoadStatus getFeatureLoadStatus();

    /** Records how far this patient's feature access information has loaded now. */
    void updateFeatureLoadStatus(IAuthenticationComponentAPI.FeatureLoadStatus status);

    /** The kind of identifier this patient's account is known by. */
    IAuthenticationComponentAPI.IDType getAccountIdType();
}
