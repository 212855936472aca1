/*
 * Levels declares no members and holds no code.
 */
package com.mironia.SpaceOut;

public final class Levels {
}
