/*
 * Supplies the host address that the client uses in each request URL.
 */
package com.galnevel.ufms.sdk;

public interface AbstractUfmsIPFactory {

    String getIp();
}
