/*
 * Checked exception with no fields and only the default constructor.
 */
package com.talvarix.placeholder;

public class StubException extends Exception {

}
