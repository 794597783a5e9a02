/*
 * Holds a signed-in user's tokens, profile, membership status, nodes, renewal and help links;
 * accessExpiresAtEpochMs defaults to 0 when not given.
 */
package com.valnorix.app

data class UserSession(
    val accessToken: String,
    val refreshToken: String,
    val email: String,
    val nickname: String,
    val membershipExpiresAt: String?,
    val membershipActive: Boolean,
    val nodes: List<DemoNode>,
    val showRenewal: Boolean,
    val renewalUrl: String?,
    val helpLinks: List<HelpItem>,
    val accessExpiresAtEpochMs: Long = 0L
)
