package com.talrobex.dorvizo.ai.infer.async.kirin

/** Told by KirinBridge.didLoad when the native side has loaded a model. */
fun interface LoadCallback<T> {
    fun onLoaded(taskId: T)
}

/** Told by KirinBridge.didRun with the output tensors of one run. */
fun interface RunCallback<T> {
    fun onResult(taskId: Int, result: T)
}

/** Told by KirinBridge.didUnload when the native side has released a model. */
fun interface UnloadCallback<T> {
    fun onUnloaded(taskId: T)
}
