/*
 * Answers every query with null, so callers see no active network and no capabilities.
 */
package android.net;

/** Android's network-status manager; always reports no active network. */
public final class ConnectivityManager {
    private ConnectivityManager() { }

    public Network getActiveNetwork() {
        return null;
    }

    public NetworkCapabilities getNetworkCapabilities(Network network) {
        return null;
    }
}
