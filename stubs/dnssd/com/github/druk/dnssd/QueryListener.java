// Replacement for com.github.druk.dnssd.QueryListener (dnssd library, not served by any registry
// here): the callbacks the app implements for a record query.
package com.github.druk.dnssd;

public interface QueryListener {
    void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl);

    void operationFailed(DNSSDService service, int errorCode);
}
