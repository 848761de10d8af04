/*
 * Wraps a person as an image source. It is not a URL source, so ImageLoader.loadImage reports it
 * as failed instead of downloading.
 */
package com.brivitra.patientengagement.core.images;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * The photo of a user or patient, as an image source. The photo itself comes from
 * {@link IPEPerson#getPhoto}.
 */
public class PersonPhotoDataSource implements IImageDataSource {
    private final IPEPerson person;

    public PersonPhotoDataSource(IPEPerson person) {
        this.person = person;
    }

    public IPEPerson getPerson() {
        return person;
    }
}
