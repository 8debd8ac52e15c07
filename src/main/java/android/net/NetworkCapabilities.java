/*
 * The argument is never examined; any integer, including unknown constants, yields true.
 */
package android.net;

/** Android's network-capability query object; every capability is reported as present. */
public final class NetworkCapabilities {
    public boolean hasCapability(int capability) {
        return true;
    }
}
