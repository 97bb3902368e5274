/*
 * Base for operation registries; the Operation-to-class map is static, so every subclass shares
 * one table.
 */
package com.talvarix.core;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("rawtypes")
public abstract class ServiceRegistry {

    protected static final Map<Operation, Class> registry = new HashMap<Operation, Class>();

    protected ServiceRegistry() {
        registerServices();
    }

    protected abstract void registerServices();
}
