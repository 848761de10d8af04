package com.brivitra.patientengagement.authentication.login.utilities

/**
 * Small generic helpers.
 */
object GenericUtils {

    /**
     * @return [value] when it is not null, otherwise [defaultValue].
     */
    @JvmStatic
    fun <T> valueOrDefault(value: T?, defaultValue: T): T = value ?: defaultValue
}
