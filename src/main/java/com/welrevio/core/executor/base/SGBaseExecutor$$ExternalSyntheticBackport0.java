/*
 * Declares an empty final class with no fields or methods.
 */
package com.welrevio.core.executor.base;

public final class SGBaseExecutor$$ExternalSyntheticBackport0 {}
