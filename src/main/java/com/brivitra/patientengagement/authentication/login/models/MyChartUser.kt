package com.brivitra.patientengagement.authentication.login.models

/**
 * The signed-in user as the server describes them: the feature sets their organization offers
 * them, and their branding.
 */
class MyChartUser {
    var available2014Features: Set<EpicServicesAvailable2014> = emptySet()
    var available2015Features: Set<EpicServicesAvailable2015> = emptySet()
    var available2016Features: Set<EpicServicesAvailable2016> = emptySet()
    var available2017Features: Set<EpicServicesAvailable2017> = emptySet()
    var available2018Features: Set<EpicServicesAvailable2018> = emptySet()
    var available2019Features: Set<EpicServicesAvailable2019> = emptySet()
    var available2020Features: Set<EpicServicesAvailable2020> = emptySet()
    var available2021Features: Set<EpicServicesAvailable2021> = emptySet()
    var available2022Features: Set<EpicServicesAvailable2022> = emptySet()
    var available2023Features: Set<EpicServicesAvailable2023> = emptySet()
    var available2024Features: Set<EpicServicesAvailable2024> = emptySet()
    var available2025Features: Set<EpicServicesAvailable2025> = emptySet()

    /** The file name of the organization's banner logo for this user, if any. */
    var bannerLogoFileName: String? = null

    /** The hosts this user's web pages may load from. */
    var allowedHosts: List<String> = emptyList()
}
