/*
 * Empty class with no members, defining no constants or behaviour.
 */
package com.renvivex.widget.loadingframelayout;

public final class Manifest {

}
