/*
 * Decodes a base64 image and inserts it into the shared Images collection through the content
 * resolver, turning every outcome into a Boolean so callers only need to check the result.
 */
package net.taldario.app

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lưu ảnh base64 vào thư viện ảnh qua MediaStore; trả về false nếu có lỗi. */
internal suspend fun MainActivity.saveImage(name: String, mime: String, b64: String): Boolean {
    // Decoding and provider I/O run off the main thread, and any failure (bad base64, or a null
    // row or stream) becomes false.
    return withContext(Dispatchers.IO) {
        runCatching {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, if (name.isBlank()) "example-${System.currentTimeMillis()}.png" else name)
                put(MediaStore.MediaColumns.MIME_TYPE, if (mime.isBlank()) "image/png" else mime)
                if (Build.VERSION.SDK_INT >= 29) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Example App")
                    // The row stays pending while bytes are written, so other apps should not see
                    // a half-written file; it is set back to 0 below.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }
            val uri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            ) ?: error("insert")
            contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: error("open")
            if (Build.VERSION.SDK_INT >= 29) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
            }
            true
        }.getOrDefault(false)
    }
}
