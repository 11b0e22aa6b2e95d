/*
 * Empty final class with no members.
 */
package com.renvivex.verifyservice.mob;

public final class Manifest {
}
