/*
 * Answers a web request to store an image, replying to id with ok() or a failure code; the branch
 * depends on the Android API level.
 */
package net.taldario.app

import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun MainActivity.saveOrShareImage(args: JSONObject, id: String) {
    if (Build.VERSION.SDK_INT >= 29) {
        val ok = saveImage(
            args.optString("name"),
            args.optString("mime"),
            args.optString("b64")
        )
        toast(if (ok) "Đã lưu ảnh vào Thư viện" else "Không lưu được ảnh")
        reply(id, if (ok) ok() else fail("save_failed"))
    } else {
        // Android 9 trở xuống: chia sẻ ảnh thay vì lưu.
        val o = JSONObject()
            .put("name", args.optString("name")).put("mime", args.optString("mime"))
            .put("b64", args.optString("b64"))
        // share expects a "files" array, so the single image is wrapped as one entry carrying the
        // same name, mime and base64.
        val fileObj = JSONObject()
            .put("files", JSONArray().put(o))
        val ok = share(fileObj)
        reply(id, if (ok) ok() else fail("share_failed"))
    }
}
