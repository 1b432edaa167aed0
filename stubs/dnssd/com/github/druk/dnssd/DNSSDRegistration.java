// Replacement for com.github.druk.dnssd.DNSSDRegistration (dnssd library, not served by any registry
// here): a running registration; stopping it withdraws the service.
package com.github.druk.dnssd;

public interface DNSSDRegistration extends DNSSDService {
}
