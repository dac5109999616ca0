/*
 * Parses a list of addresses and CIDR ranges once into parallel lists of network bytes and prefix
 * lengths. includes then compares a given address bit by bit against each entry until one matches.
 */
package almerix.lib.sports.dispatch.network;

import com.google.common.net.InetAddresses;

import java.util.ArrayList;
import java.util.List;

/**
 * Allowed addresses: comma-separated single IPs and CIDR ranges, e.g. "10.0.0.0/8, 127.0.0.1".
 */
public class IpFilter {
    final List<byte[]> networks = new ArrayList<>();
    final List<Integer> prefixLengths = new ArrayList<>();

    /**
     * @throws IllegalArgumentException when the spec cannot be parsed
     */
    public IpFilter(String spec) {
        if (spec == null || spec.isBlank()) {
            throw new IllegalArgumentException("No allowed IP given");
        }
        for (String part : spec.split(",")) {
            String[] addressAndPrefix = part.trim().split("/", -1);
            byte[] network = InetAddresses.forString(addressAndPrefix[0]).getAddress();
            // With no prefix the whole address must match: 32 bits for IPv4, 128 for IPv6.
            int prefixLength = addressAndPrefix.length == 1 ? network.length * 8 : Integer.parseInt(addressAndPrefix[1]);
            if (addressAndPrefix.length > 2 || prefixLength < 0 || prefixLength > network.length * 8) {
                throw new IllegalArgumentException("Not an IP or CIDR range: " + part);
            }
            networks.add(network);
            prefixLengths.add(prefixLength);
        }
    }

    public boolean includes(String ip) {
        byte[] address = InetAddresses.forString(ip).getAddress();
        for (int i = 0; i < networks.size(); i++) {
            if (matches(networks.get(i), prefixLengths.get(i), address)) {
                return true;
            }
        }
        return false;
    }

    static boolean matches(byte[] network, int prefixLength, byte[] address) {
        // An IPv4 address never matches an IPv6 entry, or the reverse.
        if (network.length != address.length) {
            return false;
        }
        for (int bit = 0; bit < prefixLength; bit++) {
            int mask = 0x80 >> (bit % 8);
            if ((network[bit / 8] & mask) != (address[bit / 8] & mask)) {
                return false;
            }
        }
        return true;
    }
}
