package net.taldario.app

import com.google.firebase.FirebaseApp
import android.content.Context

// Sao chép các phiên bản đã khởi tạo dưới khóa rồi xem có phiên bản nào không.
fun Context.firebaseReady(): Boolean {
    // The copy is taken under the lock, so the check needs no concurrent access.
    return FirebaseApp.getApps(this).isNotEmpty()
}

/**
 * Throws ClassCastException unless the application is PtgApp.
 */
val Context.ptg: PtgApp
    get() = applicationContext as PtgApp
