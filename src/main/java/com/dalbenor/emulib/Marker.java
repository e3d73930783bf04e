/*
 * Declares Marker, an empty package-private interface with no methods or constants.
 */
package com.dalbenor.emulib;

interface Marker {
}
