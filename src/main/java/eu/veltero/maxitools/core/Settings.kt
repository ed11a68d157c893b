/*
 * Reads and writes user settings in the default SharedPreferences. Keys come from string
 * resources, so each getter and setter pair uses the same key. Every getter falls back to a
 * default when nothing usable is stored. The connection type is kept as a name string, and a
 * cleared language is kept as an empty string that reads back as null.
 */
package eu.veltero.maxitools.core

import android.content.Context
import androidx.preference.PreferenceManager
import eu.veltero.logger.Logger
import eu.veltero.maxitools.R
import eu.veltero.obdcon.ConnectionType

class Settings {
    companion object {

        fun getConnectionType(context: Context): ConnectionType {
            val value = PreferenceManager.getDefaultSharedPreferences(context).getString(context.resources.getString(R.string.key_connection_type), null)
            // With no stored value, Bluetooth is the default.
            if (value == null) {
                return ConnectionType.Bluetooth
            }
            try {
                return ConnectionType.valueOf(value)
            } catch (e: IllegalArgumentException) {
                return ConnectionType.Bluetooth
            }
        }

        fun setConnectionType(context: Context, connectionType: ConnectionType) {
            // Stores toString(), which getConnectionType can parse back only while toString yields
            // the constant's name.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                context.resources.getString(R.string.key_connection_type), connectionType.toString())
                .apply()
        }

        fun getSelectedLanguage(context: Context): String? {
            var value = PreferenceManager.getDefaultSharedPreferences(context).getString(context.resources.getString(R.string.key_selected_language), "")
            // A missing key and a stored empty string both turn into null, meaning no language is
            // selected.
            if (value == "") {
                value = null
            }
            Logger.addLog(Logger.Tag.Debug, "Return lang: " + value)
            return value
        }

        /**
         * A null language is written as an empty string. Unlike the other setters, this uses
         * commit(), which writes synchronously before returning.
         */
        fun setSelectedLanguage(context: Context, language: String?) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(
                context.resources.getString(R.string.key_selected_language), language ?: "")
                .commit()
        }

        fun isWarningAccepted(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.resources.getString(R.string.key_warning_accepted), false)
        }

        /**
         * Calling this without a second argument marks the warning as accepted.
         */
        fun setWarningAccepted(context: Context, accepted: Boolean = true) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(
                context.resources.getString(R.string.key_warning_accepted), accepted)
                .apply()
        }

        /**
         * The Wi-Fi interface's address as "host:port".
         */
        fun getWifiAddress(context: Context): String {
            // Without a stored value the fixed default address is returned. A stored string is
            // passed through without checking its host:port form.
            return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.resources.getString(R.string.key_wifi_address), null) ?: "10.10.100.254:8899"
        }
    }
}
