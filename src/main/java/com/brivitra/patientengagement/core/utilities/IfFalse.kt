package com.brivitra.patientengagement.core.utilities

/** Non-null ([Unit]) when the receiver is false, null when it is true: `cond.ifFalse() != null` reads "cond is false". */
fun Boolean.ifFalse(): Unit? = if (this) null else Unit
