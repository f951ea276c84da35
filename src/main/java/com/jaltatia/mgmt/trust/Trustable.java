/*
 * Lets an object expose the TrustPolicy that decides whether it is trusted.
 */
package com.jaltatia.mgmt.trust;

public interface Trustable {
    public TrustPolicy getTrustPolicy();
}
