/*
 * Lists the three modes an Operation can be bound to.
 */
package com.talvarix.core;

enum ExecutionMode {ONLINE, OFFLINE, DYNAMIC}
