/*
 * Remembers whether the ads SDK has been initialized and holds callbacks that arrive earlier.
 * Those callbacks are posted to the main looper once initialization is reported.
 */
package by.branolia.app.yandexads

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Singleton-трекер инициализации Yandex Mobile Ads SDK.
 * Операции, переданные в [doAfterInit], выполняются только после [onInitialized].
 */
internal object YandexAdsInitTracker {

    private val _isInitialized = AtomicBoolean(false)
    val isInitialized: Boolean get() = _isInitialized.get()

    private val pendingOps = mutableListOf<() -> Unit>()
    private val handler = Handler(Looper.getMainLooper())

    fun onInitialized() {
        synchronized(pendingOps) {
            // The flag is set under the same lock that `doAfterInit` checks, so a block cannot be
            // queued after the list has been drained and then be lost.
            _isInitialized.set(true)
            Log.i("[YandexAds]", "SDK initialized, processing ${pendingOps.size} pending ops")
            // Queued blocks are posted in the order they were added and run later on the main
            // thread, not inside this lock.
            pendingOps.forEach { op -> handler.post { op() } }
            pendingOps.clear()
        }
    }

    fun doAfterInit(block: () -> Unit) {
        synchronized(pendingOps) {
            if (_isInitialized.get()) {
                // Even after initialization, the block is posted rather than run directly, so it
                // always executes on the main thread.
                handler.post { block() }
            } else {
                pendingOps.add(block)
            }
        }
    }
}
