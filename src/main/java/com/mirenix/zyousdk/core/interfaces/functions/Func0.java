package com.mirenix.zyousdk.core.interfaces.functions;

/**
 * A callback with no argument.
 */
public interface Func0<R> {
    R call();
}
