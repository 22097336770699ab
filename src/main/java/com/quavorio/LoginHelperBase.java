/*
 * Declares an empty abstract base class with no members.
 */
package com.quavorio;

public abstract class LoginHelperBase {
}
