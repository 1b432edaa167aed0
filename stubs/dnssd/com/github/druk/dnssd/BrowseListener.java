// Replacement for com.github.druk.dnssd.BrowseListener (dnssd library, not served by any registry
// here): the callbacks the app implements for a browse. A Java interface, so that the app's
// implementations may take the arguments as nullable or not.
package com.github.druk.dnssd;

public interface BrowseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void operationFailed(DNSSDService service, int errorCode);
}
