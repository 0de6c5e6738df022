/*
 * Holds the Moshi instance shared with services and adapters.
 */
package ir.tapsell.mediation.core.moshi

import com.squareup.moshi.Moshi

class TapsellMoshi(val moshi: Moshi)
