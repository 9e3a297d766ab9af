/*
 * A stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have.
 * It is registered under the same provider name (Security.addProvider from the test setup) and
 * offers what SyncNative's titoktár uses: KeyStore "AndroidKeyStore" (load(null), getKey by
 * alias), KeyGenerator "AES" initialised with a KeyGenParameterSpec, and Cipher
 * "AES/GCM/NoPadding" for its keys. As on a device the keys never leave the store (getEncoded()
 * is null, so no other provider takes them) and encryption makes its own random IV; the
 * AES-GCM itself is the JDK's (SunJCE). Keys live for the JVM, like the device store outlives
 * the app's data.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, StoreKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("Cipher.AES/GCM/NoPadding", Gcm.class.getName());
        put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", StoreKey.class.getName());
    }

    /** A key held by the store: usable only through this provider's Cipher. */
    public static final class StoreKey implements SecretKey {
        private final transient byte[] raw;
        StoreKey(byte[] raw) { this.raw = raw; }
        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] password) { throw new UnsupportedOperationException(); }
        /**
         * Importing a key is refused in this stub, whereas the device store accepts a secret key
         * given with KeyProtection through setEntry; here only the KeyGenerator creates entries.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
            if (r != null) random = r;
        }
        @Override protected void engineInit(SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }
        @Override protected void engineInit(int keySize, SecureRandom r) { throw new IllegalStateException("KeyGenParameterSpec required"); }

        /**
         * Only the spec's alias and key size are read: its purposes, block modes, paddings and
         * user-authentication settings are ignored, so the Cipher below accepts these keys for
         * uses that the device store would reject at init because the spec did not authorise them.
         */
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised");
            byte[] raw = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(raw);
            StoreKey k = new StoreKey(raw);
            KEYS.put(spec.getKeystoreAlias(), k);
            return k;
        }
    }

    /** AES/GCM/NoPadding with a store key, done by the JDK's own implementation. */
    public static final class Gcm extends CipherSpi {
        private Cipher jdk;

        private void init(int mode, Key key, AlgorithmParameterSpec spec, SecureRandom r)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof StoreKey)) throw new InvalidKeyException("not an AndroidKeyStore key");
            try {
                jdk = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            SecretKeySpec k = new SecretKeySpec(((StoreKey) key).raw, "AES");
            // In encrypt mode a caller's GCMParameterSpec is passed through, so the caller picks
            // the IV; the device store by default requires randomized encryption and rejects a
            // caller-provided IV when encrypting.
            if (spec == null && mode == Cipher.ENCRYPT_MODE) jdk.init(mode, k, r == null ? new SecureRandom() : r);
            else if (spec == null) throw new InvalidAlgorithmParameterException("GCM parameters required");
            else jdk.init(mode, k, spec, r);
        }

        @Override protected void engineInit(int mode, Key key, SecureRandom r) throws InvalidKeyException {
            try { init(mode, key, null, r); }
            catch (InvalidAlgorithmParameterException e) { throw new InvalidKeyException(e.getMessage()); }
        }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec spec, SecureRandom r)
                throws InvalidKeyException, InvalidAlgorithmParameterException { init(mode, key, spec, r); }
        @Override protected void engineInit(int mode, Key key, AlgorithmParameters p, SecureRandom r)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                init(mode, key, p == null ? null : p.getParameterSpec(javax.crypto.spec.GCMParameterSpec.class), r);
            } catch (java.security.spec.InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }
        @Override protected void engineSetMode(String mode) throws java.security.NoSuchAlgorithmException {
            if (!"GCM".equalsIgnoreCase(mode)) throw new java.security.NoSuchAlgorithmException(mode);
        }
        @Override protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"NoPadding".equalsIgnoreCase(padding)) throw new NoSuchPaddingException(padding);
        }
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int len) { return jdk.getOutputSize(len); }
        @Override protected byte[] engineGetIV() { return jdk == null ? null : jdk.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return jdk == null ? null : jdk.getParameters(); }
        @Override protected byte[] engineUpdate(byte[] in, int off, int len) { return jdk.update(in, off, len); }
        @Override protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff)
                throws javax.crypto.ShortBufferException { return jdk.update(in, off, len, out, outOff); }
        @Override protected byte[] engineDoFinal(byte[] in, int off, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return jdk.doFinal(in, off, len);
        }
        @Override protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException {
            return jdk.doFinal(in, off, len, out, outOff);
        }
    }
}
