/*
 * Declares the app's plain data models and the functions that build some of them from org.json
 * objects. The parsers read every field with opt getters, so a missing key becomes 0, an empty
 * string or false instead of throwing. parseShopBlock, parseUser and parseWallet return null when
 * given a null object. objects and strings turn a nullable JSONArray into a Kotlin list for the
 * parsers to map over. Parsers that take an Api pass icon and avatar paths through api.absUrl.
 */
package net.taldario.app.data

import org.json.JSONArray
import org.json.JSONObject

data class Wallet(
    val coinsPaid: Int,
    val coinsGift: Int,
    val plan: String,
    val planLabel: String,
    val planRemain: String?,
    val planAutoRenew: Boolean,
)

data class UserInfo(val name: String, val email: String, val avatarUrl: String?)

data class PwChangeCfg(
    val mode: String,
    val title: String,
    val needOtp: Boolean,
    val lite: Boolean,
)

data class AccountStatus(val status: String, val auto: Boolean, val reason: String?, val createdAt: String?, val tier: String = "regular")

data class HistEntry(val type: String, val status: String, val reason: String?, val createdAt: String?)

data class FreeWithdrawResult(
    val status: String,
    val withdrawalId: String?,
    val destLast4: String?,
    val amount: Long,
    val message: String,
)

data class WithdrawalItem(
    val status: String,
    val statusRaw: String,
    val amount: Long,
    val createdAt: String,
    val withdrawalId: String,
)

data class MpComment(val author: String, val text: String, val date: String, val avatar: String)

data class WalletHistItem(
    val amount: Long,
    val message: String,
    val createdAt: String,
)

data class DbSyncItem(val timelineName: String, val timelineCount: Int, val ts: Long, val inMarket: String, val exMarket: String)
data class DbSync(
    val latest: DbSyncItem?, val syncing: Boolean, val retryAt: Long,
    val mustSyncMinMs: Long, val warnIfFailStreak: Int, val maxCacheBytes: Long, val history: List<DbSyncItem>,
)

data class TopicItem(
    val key: String, val name: String, val icon: String?, val level: String, val group: String,
    val subscribed: Boolean, val comingSoon: Boolean = false,
)

data class ClubAdminPin(val id: String, val badge: String, val title: String, val timeMs: Long)
data class ClubAdminData(
    val minCount: Int,
    val items: List<RankRow>,
    val noti: String,
    val thread: ClubAdminPin?,
)

data class AdminAccess(val panelV2Allowed: Boolean, val role: String?, val kind: String?)

data class ChatMsg(val id: Long, val clientId: String, val user: String, val time: String, val text: String, val admin: Boolean, val ownGid: String?, val mine: Boolean, val root: Boolean)

data class StrategyPost(val id: String, val dateMs: Long, val text: String, val imageB64: String?, val imageUrl: String?)

data class ClubInfo(val members: Int, val groupService: Int, val verifiedServiceRate: Int, val chartTitle: String, val chartInfoUrl: String?)
data class RankRow(val userId: String, val receivedMe: Int, val messageAdmin: String, val dateLiked: String, val dateLikedMs: Long)
data class ClubData(val info: ClubInfo, val top3: List<RankRow>, val top10: List<RankRow>)

/** Các phần tử là object trong mảng (bỏ qua phần tử khác); null → rỗng. */
fun objects(array: JSONArray?): List<JSONObject> {
    // A null array yields an empty list, so callers can map over optJSONArray results without null
    // checks.
    if (array == null) return emptyList()
    val list = ArrayList<JSONObject>(array.length())
    for (i in 0 until array.length()) {
        // optJSONObject gives null for elements that are not objects, so those are dropped and the
        // result can be shorter than the array.
        array.optJSONObject(i)?.let { list.add(it) }
    }
    return list
}

fun strings(array: JSONArray?): List<String> {
    if (array == null) return emptyList()
    val list = ArrayList<String>(array.length())
    for (i in 0 until array.length()) {
        // Unlike objects, every index is kept, so the result always has the array's length.
        list.add(array.optString(i))
    }
    return list
}

fun parseFavWatch(j: JSONObject): FavWatch {
    // Each favorite's key comes from hkey, falling back to key when hkey is blank; a missing stock
    // reads as 0.
    val favorites = objects(j.optJSONArray("favorites")).map { o ->
        FavItem(
            o.optString("kind"),
            o.optString("name"),
            o.optInt("stock"),
            o.optString("icon"),
            o.optString("level"),
            o.optString("hkey").ifBlank { o.optString("key") },
        )
    }
    val slotsObj = j.optJSONObject("slots")
    val slots = HashMap<String, FavSlot>()
    // return@forEach skips only the current key, so a slot value that is not an object is left out
    // of the map while the other keys are still read.
    slotsObj?.keys()?.forEach { key ->
        val s = slotsObj.optJSONObject(key) ?: return@forEach
        slots[key] = FavSlot(s.optInt("remain_sec"), s.optLong("ends_at"), s.optString("created_at"), s.optBoolean("stale"))
    }
    val weather = objects(j.optJSONArray("weather")).map { o ->
        val hex = o.optString("color").trim().removePrefix("#")
        WxSlot(
            o.optString("key"),
            o.optString("name"),
            o.optString("zone"),
            o.optString("icon"),
            // màu hex; thiếu/sai → 0x7FB6FF, luôn alpha đầy
            (hex.toLongOrNull(16)?.toInt() ?: 0x7FB6FF) or 0xFF000000.toInt(),
            o.optLong("starts_at"),
            o.optLong("ends_at"),
            o.optString("zone_key"),
        )
    }
    // cả 3 slot đều báo unavailable → coi như bảo trì
    val allUnavailable = listOf("seed", "tool", "decor").all { k ->
        j.optJSONObject("slots")?.optJSONObject(k)?.optBoolean("unavailable") == true
    }
    // watch_count defaults to -1, matching FavWatch's own default. maintenance is true if the
    // top-level maintenance or unavailable flag is set, or if the seed, tool and decor slots all
    // report unavailable.
    return FavWatch(
        favorites,
        slots,
        j.optLong("server_now"),
        j.optInt("watch_count", -1),
        weather,
        j.optBoolean("maintenance") || j.optBoolean("unavailable") || allUnavailable,
    )
}

/**
 * Returns null for a null block. Items keep the array order, and a missing countdown or remain_sec
 * gives 0 seconds.
 */
fun parseShopBlock(kind: String, obj: JSONObject?, api: Api): ShopBlock? {
    if (obj == null) return null
    val items = objects(obj.optJSONArray("items")).map { o ->
        ShopItem(
            o.optString("name"),
            o.optInt("stock"),
            api.absUrl(o.optString("icon")),
            o.optString("level"),
            o.optString("raw"),
        )
    }
    return ShopBlock(
        kind,
        obj.optString("title"),
        items,
        obj.optJSONObject("countdown")?.optInt("remain_sec") ?: 0,
        obj.optString("hint"),
    )
}

fun parseTopics(page: JSONObject, api: Api): List<TopicItem> {
    val topics = page.optJSONObject("topics") ?: return emptyList()
    // Missing prefs or subscribed_topics give an empty set, so subscription then depends only on
    // each item's status flag.
    val subscribed = strings(page.optJSONObject("prefs")?.optJSONArray("subscribed_topics")).toSet()
    val list = ArrayList<TopicItem>()
    // Output order follows this group order, and within a group available items come before
    // comingSoon items; duplicate keys are not removed.
    for (group in listOf("seed", "tool", "decor", "weather")) {
        val g = topics.optJSONObject(group) ?: continue
        for (arr in listOf(g.optJSONArray("available"), g.optJSONArray("comingSoon"))) {
            for (o in objects(arr)) {
                val key = o.optString("key")
                // Entries without a key are skipped.
                if (key.isNotEmpty()) {
                    // A blank name uses label, and a missing label uses the key, so an entry with
                    // only key "x" gets the name "x".
                    val name = o.optString("name").ifBlank { o.optString("label", key) }
                    list.add(
                        TopicItem(
                            key,
                            name,
                            api.absUrl(o.optString("icon")),
                            o.optString("level"),
                            group,
                            key in subscribed || o.optBoolean("status"),
                            o.optBoolean("comingSoon"),
                        )
                    )
                }
            }
        }
    }
    return list
}

fun parseUser(obj: JSONObject?, api: Api): UserInfo? {
    if (obj == null) return null
    // A blank display_name falls back to username.
    return UserInfo(
        obj.optString("display_name").ifBlank { obj.optString("username") },
        obj.optString("email"),
        api.absUrl(obj.optString("avatar")),
    )
}

fun parseWallet(obj: JSONObject?): Wallet? {
    if (obj == null) return null
    // A missing plan reads as "free" and a missing plan_label as the built-in label, while the
    // coin counts default to 0.
    return Wallet(
        obj.optInt("coins_paid"),
        obj.optInt("coins_gift"),
        obj.optString("plan", "free"),
        obj.optString("plan_label", "Hội viên FREE"),
        obj.optString("plan_remain"),
        obj.optBoolean("plan_auto_renew"),
    )
}
