/*
 * Declares no members, so implementing types gain no methods from it.
 */
package com.alsator.power;

public interface FeBurstSource {
}
