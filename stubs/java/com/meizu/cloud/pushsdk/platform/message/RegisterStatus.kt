/*
 * Stand-in for the Meizu push SDK's register status (no registry serves it): the push id that a
 * registration yields.
 */
package com.meizu.cloud.pushsdk.platform.message

class RegisterStatus(var pushId: String? = null)
