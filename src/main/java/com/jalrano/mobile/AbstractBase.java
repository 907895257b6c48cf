/*
 * Empty abstract base that only has a no-argument constructor and adds no state or behaviour.
 */
package com.jalrano.mobile;

public abstract class AbstractBase {
    public AbstractBase() {
        super();
    }
}
