/*
 * Empty abstract class that declares no members for subclasses to implement.
 */
package com.privibex.core

abstract class ___YIMUtilsManager {
}
