package com.brivitra.patientengagement.core.session;

/**
 * One organization of the phonebook.
 */
public interface IPEPhonebookEntry {
}
