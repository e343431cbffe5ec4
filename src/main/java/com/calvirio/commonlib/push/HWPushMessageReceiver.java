/*
 * Declares an empty class with no fields, constructors or methods of its own.
 */
package com.calvirio.commonlib.push;

public class HWPushMessageReceiver {
}
