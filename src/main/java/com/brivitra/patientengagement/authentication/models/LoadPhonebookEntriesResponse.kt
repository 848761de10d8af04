package com.brivitra.patientengagement.authentication.models

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/**
 * The organizations of the phonebook, and whether they came from the cache and whether the
 * phonebook's source changed since the last load.
 */
class LoadPhonebookEntriesResponse(
    val phonebookEntries: List<IPEPhonebookEntry>,
    val retrievedFromCache: Boolean,
    val cacheSourceChanged: Boolean
)
