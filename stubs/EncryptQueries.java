// Stand-in for the vendor's side of the queries file: encrypts a queries CSV into the form that
// the program reads by default, with a private key (stubs/private-key.der is the stand-in that
// matches src/main/resources/public-key.der).
// Usage: java stubs/EncryptQueries.java stubs/private-key.der queries.csv queries.enc
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptQueries {

    public static void main(String[] args) throws Exception {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        random.nextBytes(iv);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Path.of(args[0])))));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        try (OutputStream out = Files.newOutputStream(Path.of(args[2]))) {
            out.write(rsa.doFinal(key));
            out.write(iv);
            out.write(aes.doFinal(Files.readAllBytes(Path.of(args[1]))));
        }
    }
}
