/*
 * Defines a yes/no trust check that may fail with an exception, plus fixed ALWAYS and NEVER
 * policies.
 */
package com.jaltatia.mgmt.trust;

public interface TrustPolicy {

    public final TrustPolicy ALWAYS = new TrustPolicy() {
        @Override public boolean isTrusted() { return true; }
    };
    
    public final TrustPolicy NEVER = new TrustPolicy() {
        @Override public boolean isTrusted() { return false; }
    };
    
    boolean isTrusted() throws Exception;
}
