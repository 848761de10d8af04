/*
 * A single process-wide provider keeps a map from key to API. A lookup checks the stored API
 * against the requested interface. It gives null, never an exception, when nothing is registered
 * or the type differs, so APIs must be registered before callers look them up.
 */
package com.brivitra.patientengagement.core.component

/**
 * The registry of component APIs: the application registers each API under its key at start, and
 * callers look them up by key and the interface they expect.
 */
class ComponentAPIProvider {

    /**
     * A concurrent map, so registration and lookups may run on different threads.
     */
    private val apis = java.util.concurrent.ConcurrentHashMap<ComponentAPIKey, IComponentAPI>()

    /** Registers [api] under [key], replacing any API registered there before. */
    fun registerComponentAPI(key: ComponentAPIKey, api: IComponentAPI) {
        apis[key] = api
    }

    /** The API registered under [key] if it implements [cls], else null. */
    fun <T> getComponentAPI(key: ComponentAPIKey, cls: Class<T>): T? {
        val api = apis[key]
        // isInstance is false for null, so an unregistered key also yields null.
        return if (cls.isInstance(api)) cls.cast(api) else null
    }

    companion object {
        private val instance = ComponentAPIProvider()

        @JvmStatic
        fun getInstance(): ComponentAPIProvider = instance

        /** The same lookup for Kotlin callers of the companion; Java callers go through [getInstance]. */
        fun <T> getComponentAPI(key: ComponentAPIKey, cls: Class<T>): T? = instance.getComponentAPI(key, cls)
    }
}
