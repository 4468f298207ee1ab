/*
 * Reports whether logging is on in the current attribution settings.
 */
package logging

import attribution.AttributionConfig

object LogSwitch {
    fun isLogEnabled(config: AttributionConfig.Companion): Boolean = config.instance().settings().logEnabled()
}
