/*
 * Selects which resource wrapper loadResources builds for each name.
 */
package com.talvarix.auth.fingerprint;

enum ResourceType {
    LAYOUT,
    DRAWABLE,
    STRING
}
