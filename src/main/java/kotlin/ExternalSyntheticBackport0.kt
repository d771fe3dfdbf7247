/*
 * Builds immutable sets with Set.of and releases resources according to their runtime type.
 * releaseResource sends executors to shutdownExecutor, which blocks until they terminate, and
 * rejects any unmatched type through throwUnsupported.
 */
package kotlin

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

object ExternalSyntheticBackport0 {
    @JvmStatic
    fun singletonSet(element: Any?): Set<Any?> = java.util.Set.of(element)

    /**
     * Set.of rejects a null element and throws IllegalArgumentException when both arguments are
     * equal.
     */
    @JvmStatic
    fun pairSet(first: Any?, second: Any?): Set<Any?> = java.util.Set.of(first, second)

    /**
     * Branches are tested in order, so any value that is AutoCloseable gets close() even if it
     * also matches a later type.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun releaseResource(resource: Any?) = when (resource) {
        is AutoCloseable -> resource.close()
        is ExecutorService -> shutdownExecutor(resource)
        is TypedArray -> resource.recycle()
        is MediaMetadataRetriever -> resource.release()
        is MediaDrm -> resource.release()
        else -> throwUnsupported(resource)
    }

    @JvmStatic
    fun throwUnsupported(resource: Any?) {
        throw IllegalArgumentException()
    }

    @JvmStatic
    fun shutdownExecutor(service: ExecutorService) {
        // The common pool is skipped, and an already terminated service needs no work.
        if (service !== ForkJoinPool.commonPool() && !service.isTerminated) {
            service.shutdown()
            var terminated = false
            var interrupted = false
            while (!terminated) {
                try {
                    terminated = service.awaitTermination(1, TimeUnit.DAYS)
                } catch (e: InterruptedException) {
                    // Only the first interrupt escalates to shutdownNow, and the loop then keeps
                    // waiting for termination.
                    if (!interrupted) {
                        service.shutdownNow()
                        interrupted = true
                    }
                }
            }
            // Restore the interrupt status swallowed while waiting
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

}
