/*
 * Package-private data holder that pairs an int value with a double deviation and has no behavior
 * of its own.
 */
package com.calvirio.commonlib.util;

class Deviation {
    int value;
    double deviation;
}
