package com.peldatia.locker.util;

import java.security.Provider;

/**
 * Supplies SecureRandom "SHA1PRNG" where the platform dropped the provider that offered it.
 */
public class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", 1.0, "SHA1PRNG SecureRandom");
        // Keys use the JCA form "Type.Algorithm"; attributes add a space and the attribute name.
        put("SecureRandom.SHA1PRNG", "sun.security.provider.SecureRandom");
        put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
    }
}
