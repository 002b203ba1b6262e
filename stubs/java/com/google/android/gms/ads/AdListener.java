/*
 * An interface here, while the library's AdListener is an abstract class with empty defaults.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ads library's ad listener. The stand-in ad calls only onAdClosed(), when a shown
 * ad is closed.
 */
public interface AdListener {
    void a();

    void b();

    void onAdClosed();
}
