/*
 * Subclasses YIMInfo without adding members, giving teams a distinct type.
 */
package com.privibex.model

class YIMTeam: YIMInfo()
