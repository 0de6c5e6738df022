/*
 * Log tag names shared by the core, mediator and proxy code.
 */
package ir.tapsell.mediation

object LogTag {
    const val T_CORE = "Core"
    const val T_MEDIATOR = "Mediator"
    const val T_PROXY = "Proxy"
}
