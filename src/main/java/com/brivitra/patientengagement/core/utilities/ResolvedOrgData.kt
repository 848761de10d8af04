package com.brivitra.patientengagement.core.utilities

/** An organization found in a list, with its position there. */
data class ResolvedOrgData<T>(val index: Int, val data: T)
