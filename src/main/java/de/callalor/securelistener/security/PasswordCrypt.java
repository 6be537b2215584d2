package de.callalor.securelistener.security;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for encrypted storage and use of Password Information. 
 */


public class PasswordCrypt    {

    private static final String CRYPT_ALGO = "AES/ECB/NoPadding";
    private static final String KEY_ALGO = "AES";
    private static final Charset CHAR_ENCODING = StandardCharsets.UTF_8;

    private Cipher _cipher;
    private SecretKey _key;
    private Random _random;

    /* master key; bytes 6..9 are overwritten with the IP address
     */
    private final static byte[] _master = {    
    		0,0,0,0,   
    		0,0,0,0,   
    		0,0,0,0,0,   
    		0,0,0
    };

    /**
     * Identifier for IP Address Dependent Encryption
     */
    public static final String IP_DEPENDENT = "IpDependent";
    /**
     * Identifier for IP Address Independent Encryption
     */
    public static final String IP_INDEPENDENT = "IpIndependent";


    /**
     * Constructor for password (en-/de)cryption.
     * @param encryptionType one of
     * <li>IP_DEPENDENT: use System IP as part of the Encryption Key</li>
     * <li>IP_INDEPENDENT: use IP Address '0.0.0.0' as part of the Encryption Key</li>
     * @throws UnsupportedEncodingException
     * @throws InvalidKeySpecException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws NoSuchPaddingException
     */
    public PasswordCrypt(String encryptionType) throws UnsupportedEncodingException, InvalidKeySpecException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    	
        byte[] adr = null;
        byte[] salt = new byte[8]; 

        _random = new Random();
        _random.nextBytes(salt);

        "".getBytes(CHAR_ENCODING); 
        _cipher = Cipher.getInstance(CRYPT_ALGO,"BC");

        // fill up 4 bytes from local IP addr
        adr = "0.0.0.0".getBytes();
        if (IP_DEPENDENT.equals(encryptionType))  {
            try {
                adr = InetAddress.getLocalHost().getAddress();
            }
            catch(UnknownHostException e) {
            	//ignore
            }
        }
        
        System.arraycopy(adr,0,_master,6,4);

        // build Keyspec from master
        _key = new SecretKeySpec(_master,KEY_ALGO);
    }
    
    
    /**
     * Attempt to decrypt the argument with the current key.
     * @param crypted
     * @return clear text password
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public String decryptPassword(byte [] crypted) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        String resultText = null; 
        if (crypted != null) {
            byte result[] = null;
            result = doCipher(Cipher.DECRYPT_MODE,_key,crypted);
            int keyLength = result[1] & 0xff;
            if (keyLength + 2 > result.length)
                throw new InvalidKeyException("Decryption Password incorrect (maybe System IP changed)");
            resultText = new String(result,2,keyLength,CHAR_ENCODING);
        }
        return resultText;
    }

    /**
     * Attempt to encrypt the argument to with the current key.
     * @param password clear text password
     * @return cipher Text
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public byte [] encryptPassword(String password) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] encodedText = null; 
        encodedText = password.getBytes(CHAR_ENCODING);
        int encodedLength = encodedText.length;
        int neededLength = ((( encodedLength + 3 ) / 32) + 1) * 32;

        byte [] plain = new byte[neededLength];    // random padded
        _random.nextBytes(plain);

        plain[1] = (byte)encodedLength;
        System.arraycopy(encodedText,0,plain,2,encodedText.length);

        return doCipher(Cipher.ENCRYPT_MODE,_key,plain);
    }

    /**
     * Try and perform an ENC/DEC cipher op.
     * @param op
     * @param key
     * @param in
     * @return byte [] eiter encrypted or cleartext
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    private synchronized byte [] doCipher(int op, SecretKey key, byte [] in) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException  {
        _cipher.init(op,key);
        return _cipher.doFinal(in);
    }

}
