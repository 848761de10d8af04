package epic.mychart.android.library.preferences

/** A phonebook (org-info XML) server that the developer menu offers by name. */
data class OrgInfoServer(val label: String, val url: String)
