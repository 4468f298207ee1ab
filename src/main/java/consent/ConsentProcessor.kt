package consent

import android.content.Context
import core.CmpLogger
import core.UseCase
import org.json.JSONException
import org.json.JSONObject

class ConsentProcessor(context: Context) {
    private val prefs = context.getSharedPreferences("cmp_consent", Context.MODE_PRIVATE)

    /**
     * Keeps the consent string and the JSON the bridge script sent; false for JSON that cannot
     * be read or that carries no consent string.
     */
    fun processConsent(json: String, useCase: UseCase): Boolean {
        val cmpString = try {
            JSONObject(json).optString("cmpString")
        } catch (e: JSONException) {
            CmpLogger.error("Unreadable consent: ${e.message}")
            return false
        }
        if (cmpString.isEmpty()) return false
        prefs.edit().putString("cmp_string", cmpString).putString("consent_json", json).apply()
        return true
    }

    fun onOpenRequested() {
        prefs.edit().putLong("open_requested_at", System.currentTimeMillis()).apply()
    }
}
