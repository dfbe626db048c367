/*
 * Declaration order matters: HSPCGP picks a constant by using the server's number as its ordinal.
 */
package com.ixrorio.hsp.cgp.model;

/**
 * The member's cross-game promotion state, as the HSP server numbers it.
 */
public enum PromotionState {
	CGP_NONE, CGP_PROMOTION_EXISTS, CGP_REWARD_REQUIRED
}
