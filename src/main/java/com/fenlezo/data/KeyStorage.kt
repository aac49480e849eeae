/*
 * Persists a list of named keys, each with an optional expiry time, as one JSON array string in a
 * private SharedPreferences file, together with the index of the active entry. Every change reads
 * the full list through all, edits a copy and rewrites it through save. add and remove keep the
 * stored active index in step with the list.
 */
package com.fenlezo.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/** Stores VPN keys (vless:// etc.) with a user-given name + an active key. */
object KeyStorage {
    private const val PREFS = "vpn_keys"
    private const val LIST = "keys"
    private const val ACTIVE = "active"

    /**
     * expiresAt stays null when neither the caller nor KeyParser supplies a value.
     */
    data class Item(val name: String, val key: String, val expiresAt: Long? = null)

    fun add(context: Context, name: String, key: String, expiresAt: Long? = null) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val list = all(context).toMutableList()
        // Auto-fill expiry from the key itself when caller doesn't set one.
        val exp = expiresAt ?: KeyParser.parse(key)?.expiresAt
        list.add(Item(name, key, exp))
        save(p, list)
        /**
         * Only the first key added becomes active automatically; later adds leave the active index
         * unchanged.
         */
        if (list.size == 1) p.edit().putInt(ACTIVE, 0).apply()
    }

    /** Removes the key at [index]. Returns true if it was the active one. */
    fun remove(context: Context, index: Int): Boolean {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val list = all(context).toMutableList()
        // An out-of-range index changes nothing and reports false.
        if (index !in list.indices) return false
        val active = p.getInt(ACTIVE, 0)
        val wasActive = (index == active)
        list.removeAt(index)
        save(p, list)
        // Keeps the active index on the same item: with three keys, active 2 and index 0 removed,
        // active becomes 1. Removing the active item leaves the index on the item that moved into
        // its slot, or on the new last item if the last was removed. An emptied list clears the
        // index.
        when {
            list.isEmpty() -> p.edit().remove(ACTIVE).apply()
            active > index -> p.edit().putInt(ACTIVE, active - 1).apply()
            active >= list.size -> p.edit().putInt(ACTIVE, list.size - 1).apply()
        }
        return wasActive
    }

    fun all(context: Context): List<Item> {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing list reads as an empty array. An expiry derived through KeyParser here is
        // returned but not written back.
        val arr = JSONArray(p.getString(LIST, "[]") ?: "[]")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Re-derive expiry from the key when none is stored.
            val stored = if (o.has("expiresAt") && !o.isNull("expiresAt")) o.getLong("expiresAt") else null
            val key = o.getString("key")
            Item(o.getString("name"), key, stored ?: KeyParser.parse(key)?.expiresAt)
        }
    }

    /**
     * getOrNull turns an empty list or an out-of-range stored index into null.
     */
    fun active(context: Context): Item? =
        all(context).getOrNull(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(ACTIVE, 0))

    /**
     * Returns -1 only when no index is stored and the list is empty; a stored index is returned as
     * is.
     */
    fun activeIndex(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(ACTIVE, if (all(context).isEmpty()) -1 else 0)

    /**
     * The index is stored without a range check, so active yields null for an index outside the
     * list.
     */
    fun setActive(context: Context, index: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(ACTIVE, index).apply()
    }

    private fun save(p: SharedPreferences, list: List<Item>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("name", it.name)
                put("key", it.key)
                // A null expiry is written as JSON null, which all reads back as null and then
                // re-derives from the key.
                if (it.expiresAt != null) put("expiresAt", it.expiresAt) else put("expiresAt", JSONObject.NULL)
            })
        }
        p.edit().putString(LIST, arr.toString()).apply()
    }
}
