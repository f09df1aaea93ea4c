package com.welrevio.core;

import java.lang.reflect.Type;

/**
 * A native closure handed to Unity, with the declared type it was serialized as.
 */
class WELREVIOBridgeItem {
    final Type closureType;
    final Object closure;

    WELREVIOBridgeItem(Type closureType, Object closure) {
        this.closureType = closureType;
        this.closure = closure;
    }
}
