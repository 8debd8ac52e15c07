package android.net;

/** Android's opaque active-network handle. */
public final class Network {
}
