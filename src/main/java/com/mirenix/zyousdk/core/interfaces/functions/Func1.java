package com.mirenix.zyousdk.core.interfaces.functions;

/**
 * A callback with one argument.
 */
public interface Func1<T, R> {
    R call(T t);
}
