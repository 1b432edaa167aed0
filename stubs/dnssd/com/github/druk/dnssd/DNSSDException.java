// Replacement for com.github.druk.dnssd.DNSSDException (dnssd library, not served by any registry
// here): thrown when DNS-SD cannot be started.
package com.github.druk.dnssd;

public class DNSSDException extends Exception {
    public DNSSDException(String message, Throwable cause) {
        super(message, cause);
    }
}
