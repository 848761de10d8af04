package com.brivitra.patientengagement.core.utilities

/** True when this is true, otherwise null, for use with `?.`, `?:` and `!= null`. */
fun Boolean.takeIfTrue(): Boolean? = if (this) true else null
