/*
 * Holds one resolved IP address as text. toString returns the same text, so records print as bare
 * addresses.
 */
package io.selrerix.android.device.dns.data;

/**
 * An address record from a DNS answer.
 */
public final class DnsRecord {
    private final String ip;

    public DnsRecord(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public String toString() {
        return ip;
    }
}
