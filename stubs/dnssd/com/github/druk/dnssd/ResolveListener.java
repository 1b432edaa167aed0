// Replacement for com.github.druk.dnssd.ResolveListener (dnssd library, not served by any registry
// here): the callbacks the app implements for a resolve.
package com.github.druk.dnssd;

import java.util.Map;

public interface ResolveListener {
    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, Map<String, String> txtRecord);

    void operationFailed(DNSSDService service, int errorCode);
}
