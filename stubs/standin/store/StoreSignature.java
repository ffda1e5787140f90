/*
 * Stand-in for the app store's signing key: the store signs each purchase receipt with its private
 * key, and the IAP server checks the signature with the public key. Both store-billing stand-ins
 * sign with sign(); the IAP-server stand-in checks with verify(). The key pair is made once per
 * process.
 */
package standin.store;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

public final class StoreSignature {

    private static final String ALGORITHM = "SHA256withRSA";

    private static KeyPair keyPair;

    private StoreSignature() {
    }

    private static synchronized KeyPair keys() throws GeneralSecurityException {
        if (keyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keyPair = generator.generateKeyPair();
        }
        return keyPair;
    }

    /** Base64 signature of the receipt text. */
    public static String sign(String receipt) {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(keys().getPrivate());
            signature.update(receipt.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** True only when signature is a valid signature of exactly this receipt text. */
    public static boolean verify(String receipt, String signature) {
        if (receipt == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(keys().getPublic());
            verifier.update(receipt.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
