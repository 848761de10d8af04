package com.brivitra.patientengagement.core.component;

/**
 * Common type of every component API that {@link ComponentAPIProvider} registers under a {@link ComponentAPIKey}.
 */
public interface IComponentAPI {
}
