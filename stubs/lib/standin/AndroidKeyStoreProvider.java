/*
 * Stand-in for Android's "AndroidKeyStore" security provider, which the platform installs at start and
 * Robolectric lacks. It does what TscUserManager asks of it: a KeyPairGenerator for RSA, initialised with a
 * KeyGenParameterSpec, that makes a real RSA pair and keeps it under the spec's alias for the run; and a
 * KeyStore that loads (there is nothing to read) and hands out the kept private key and a certificate that
 * carries the public key. TscUserManager installs it when no provider of that name is there.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for Android's keystore provider");
        put("KeyPairGenerator.RSA", Generator.class.getName());
        put("KeyStore.AndroidKeyStore", Store.class.getName());
    }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not used by the app");
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw unused();
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                // this provider is added last, so the JDK's (or Conscrypt's) RSA generator is the one found
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                KeyPair pair = rsa.generateKeyPair();
                KEYS.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) { throw unused(); }
        @Override public Date engineGetCreationDate(String alias) { throw unused(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unused(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unused(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw unused(); }
        @Override public void engineDeleteEntry(String alias) { throw unused(); }
        @Override public Enumeration<String> engineAliases() { throw unused(); }
        @Override public boolean engineContainsAlias(String alias) { throw unused(); }
        @Override public int engineSize() { throw unused(); }
        @Override public boolean engineIsKeyEntry(String alias) { throw unused(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw unused(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw unused(); }
    }

    /** Android keeps a self-signed certificate beside each pair; the app reads only its public key. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override public PublicKey getPublicKey() { return publicKey; }
        @Override public byte[] getEncoded() { throw unused(); }
        @Override public void verify(PublicKey key) { throw unused(); }
        @Override public void verify(PublicKey key, String sigProvider) { throw unused(); }
        @Override public String toString() { return "certificate of " + publicKey; }
    }
}
