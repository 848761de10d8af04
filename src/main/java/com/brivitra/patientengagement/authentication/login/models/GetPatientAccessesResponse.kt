package com.brivitra.patientengagement.authentication.login.models

/**
 * The patients the signed-in user may access, as the server lists them.
 */
class GetPatientAccessesResponse : ArrayList<MyChartPatient>()
