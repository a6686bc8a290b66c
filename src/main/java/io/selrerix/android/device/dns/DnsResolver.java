/*
 * Finds a host's IPv4 addresses by asking one chosen DNS server directly through dnsjava, not the
 * system resolver.
 */
package io.selrerix.android.device.dns;

import io.selrerix.android.device.dns.data.DnsRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

public final class DnsResolver {
    private DnsResolver() {}

    /**
     * Asks the given DNS server for the host's A records.
     */
    public static List<DnsRecord> resolve(String host, String server) throws IOException {
        Lookup lookup = new Lookup(host, Type.A);
        lookup.setResolver(new SimpleResolver(server));
        // With the cache turned off, every call queries the server again.
        lookup.setCache(null);
        List<DnsRecord> records = new ArrayList<DnsRecord>();
        Record[] answers = lookup.run();
        // run returns null when the lookup fails or finds nothing, and that yields an empty list.
        if (answers != null) {
            for (Record answer : answers) {
                // Each A record becomes its dotted address string, such as 192.0.2.1.
                records.add(new DnsRecord(((ARecord) answer).getAddress().getHostAddress()));
            }
        }
        return records;
    }
}
