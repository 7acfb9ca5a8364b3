package appcheck

import java.util.Base64

import org.json.JSONObject

/** An App Check token, received at [receivedAt] and valid for [expiresIn] (both in milliseconds). */
data class StoredToken(val token: String, val receivedAt: Long, val expiresIn: Long) {
    companion object {
        /** Reads the JSON that kind 13 writes; null when it can't be read. */
        fun fromJson(json: String): StoredToken? = try {
            val fields = JSONObject(json)
            StoredToken(fields.getString("token"), fields.getLong("receivedAt"), fields.getLong("expiresIn"))
        } catch (e: Exception) {
            null
        }

        /** Reads a raw JWT: its payload's "iat" and "exp" (seconds) give the times; null when it has none. */
        fun fromRawToken(raw: String): StoredToken? = try {
            // The payload is the second dot-separated part, in base64url; a token without one
            // throws and so gives null.
            val claims = JSONObject(String(Base64.getUrlDecoder().decode(raw.split('.')[1])))
            val issuedAt = claims.getLong("iat")
            // Seconds become milliseconds: iat 100 and exp 160 give receivedAt 100000 and
            // expiresIn 60000.
            StoredToken(raw, issuedAt * 1000, (claims.getLong("exp") - issuedAt) * 1000)
        } catch (e: Exception) {
            null
        }
    }
}
