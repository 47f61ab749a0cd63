package io.torranix.minecraft

/**
 * A player's UUID string, or their name where a lookup accepts either.
 */
typealias PlayerIdentifier = String
