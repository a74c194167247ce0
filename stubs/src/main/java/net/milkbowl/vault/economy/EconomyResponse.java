// Stand-in for Vault's API, written for XPickup
package net.milkbowl.vault.economy;

/**
 * Empty here, unlike Vault's, which has transactionSuccess() and balance fields.
 */
public class EconomyResponse {
}
