/*
 * A single constant, in mixed case like the 2014 one.
 */
package com.brivitra.patientengagement.authentication.login.models;

/**
 * Server features that became available in 2015, as the server names them in a user's feature set.
 */
public enum EpicServicesAvailable2015 {
    MobileOptimizedWeb
}
