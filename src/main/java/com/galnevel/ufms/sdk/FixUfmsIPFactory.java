/*
 * Spreads requests by picking a random address from a fixed array on each call.
 */
package com.galnevel.ufms.sdk;

public class FixUfmsIPFactory implements AbstractUfmsIPFactory {
    public String[] ips;

    public FixUfmsIPFactory(String[] ips) {
        this.ips = ips;
    }

    @Override
    public String getIp() {
        // Math.random() lies in [0,1), so with three addresses the product lies in [0,3) and the
        // cast truncates it to 0, 1 or 2; an empty array gives index 0 and the lookup throws.
        int index = (int) (Math.random() * ips.length);
        return ips[index];
    }
}
