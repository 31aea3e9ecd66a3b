// Stand-in for Google Play services' tasks: a task is complete when made.
package com.google.android.gms.tasks

class Task<T>(val result: T)

object Tasks {
    /**
     * Returns at once; the real await blocks, and throws on the main thread.
     */
    @JvmStatic
    fun <T> await(task: Task<T>) = task.result
}
