/*
 * Turns a text message into Base64 bytes: the text is UTF-8 encoded, gzip-compressed, then
 * encrypted with AES in CBC mode with PKCS7 padding. The AES key is derived once, in the private
 * constructor, from the fixed password and salt with PBKDF2 (HMAC-SHA1, 10000 iterations, 128-bit
 * output). The key and IV are kept on the single shared instance that getInstance returns. The
 * static block first registers the Bouncy Castle provider, so that a provider accepting the
 * PKCS7Padding name is present.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AesCipher {
    private final static String algorithm = "PBKDF2WithHmacSHA1";// 算法，参照JCE文档中SecretKeyFactory
    private final static int iterations = 10000;// 迭代次数
    private final static int keyLength = 128;// 密钥长度

    private char[] password = new char[]{'p', 'a', 's', 's', 'w', 'o', 'r', 'd'};
    private byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Built during field initialization, before the constructor body runs, so the constructor can
     * pass it straight to generateSecret; 128 is the length in bits, giving a 16-byte AES-128 key.
     */
    private PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterations, keyLength);

    private final static String transformation = "AES/CBC/PKCS7Padding";
    private SecretKeyFactory keyFactory = null;
    private SecretKey secretKey = null;
    private SecretKeySpec aesKey = null;
    private IvParameterSpec ivSpec = null;
    private byte[] iv = new byte[]{10, 1, 11, 5, 4, 15, 7, 9, 23, 3, 1, 6, 8, 12, 13, 91};

    static {
        // Any failure to register the provider is swallowed, so a missing provider shows up later
        // as an exception from Cipher.getInstance in encrypt.
        try {
            Security.addProvider(new BouncyCastleProvider());
        } catch (Exception e) {

        }
    }

    private static AesCipher instance;

    public static AesCipher getInstance() {
        // Lazily created: the first call pays for the 10000-iteration key derivation, and later
        // calls return the same object.
        if (instance == null) {
            instance = new AesCipher();
        }
        return instance;
    }

    private AesCipher() {
        try {
            keyFactory = SecretKeyFactory.getInstance(algorithm);
            secretKey = keyFactory.generateSecret(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        // If either lookup above failed, the exception is only printed and secretKey stays null,
        // so this line throws NullPointerException and no instance is created.
        byte[] encodedKey = secretKey.getEncoded();
        // Rewraps the derived bytes under the algorithm name AES so that Cipher.init accepts them
        // as an AES key.
        aesKey = new SecretKeySpec(encodedKey, "AES");
        ivSpec = new IvParameterSpec(iv);
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bos);
        gzip.write(data);
        // close must come before toByteArray: it finishes the deflate stream and writes the gzip
        // trailer, and without it the output is incomplete.
        gzip.close();
        return bos.toByteArray();
    }

    public byte[] encrypt(String message) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Uses the instance's derived key and its fixed IV, so equal messages always give equal
        // output.
        return encrypt(transformation, aesKey, ivSpec, message);
    }

    public byte[] encrypt(String transformation, SecretKey aesKey, IvParameterSpec ivSpec,
                          String rawText) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // Compression happens before encryption, so a reader must decrypt, then gunzip, then
        // decode UTF-8.
        byte[] rawData = gzip(rawText.getBytes("UTF-8"));

        // A new Cipher is made for every call, so concurrent calls share no cipher state.
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
        return Base64Util.encode(cipher.doFinal(rawData));

    }

}
