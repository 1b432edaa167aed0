// Replacement for com.github.druk.dnssd.DNSSDService (dnssd library, not served by any registry
// here): a running browse, resolve or query, as the app's callers use it.
package com.github.druk.dnssd;

public interface DNSSDService {
    /** Ends the operation; its listener gets no further calls. */
    void stop();
}
