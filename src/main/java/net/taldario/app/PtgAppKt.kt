package net.taldario.app

import R2.h_2
import android.content.Context

// Sao chép các phiên bản đã khởi tạo dưới khóa rồi xem có phiên bản nào không.
fun Context.firebaseReady(): Boolean {
    // The copy is taken under the lock, so the check needs no concurrent access.
    val list = synchronized(h_2.j) { ArrayList(h_2.k.values) }
    return list.isNotEmpty()
}

/**
 * Throws ClassCastException unless the application is PtgApp.
 */
val Context.ptg: PtgApp
    get() = applicationContext as PtgApp
