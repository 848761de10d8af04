package com.brivitra.patientengagement.core.mychartweb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The scope of the web session's work. It runs on the main thread, where the session's WebView
 * lives and where its listeners are called; one failed job does not cancel the others.
 */
private val webSessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/** Starts [block] in the web session's scope, on the main thread. */
fun launchWebSessionCoroutine(block: suspend CoroutineScope.() -> Unit): Job =
    webSessionScope.launch(block = block)
