package com.brivitra.patientengagement.core.search;

import java.util.List;

/**
 * An item that can be found by a text search, such as an organization in the organization list.
 */
public interface ISearchable {

    /**
     * @return The words a search query is matched against, for example an organization's names
     * and mnemonics.
     */
    List<String> getSearchKeywords();
}
