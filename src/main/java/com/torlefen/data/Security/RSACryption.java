/*
 * Turns RSA keys given as XML (Base64 Modulus, Exponent and CRT parts) or as X.509 DER bytes into
 * Java key objects, then encrypts and decrypts with RSA/ECB/PKCS1Padding in fixed-size blocks.
 * encrypt splits plaintext into 117-byte pieces, encrypts each, joins the blocks and returns
 * Base64 text. decrypt walks raw ciphertext bytes in 128-byte blocks and decodes the joined result
 * as UTF-8, so callers run decodeBase64 on ciphertext text before passing it in. The key builders
 * return null on any failure, and the cipher methods return an empty string on the crypto errors
 * they catch.
 */
package com.torlefen.data.Security;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

//RSA加解密系统类

public class RSACryption {

	/**
	 * Largest plaintext piece per RSA block: 128 minus the 11 bytes PKCS#1 v1.5 padding needs,
	 * which fits a 128-byte (1024-bit) modulus.
	 */
	static int MAXENCRYPTSIZE=117;
	/**
	 * Size of one ciphertext block for a 128-byte modulus; decrypt cuts its input on exactly these
	 * boundaries.
	 */
	static int MAXDECRYPTSIZE=128;

    /**
     * NO_WRAP keeps the output on a single line with no line breaks.
     */
    public static String encodeBase64(byte[] data) throws Exception {
    	return new String(Base64.encode(data, Base64.NO_WRAP));
    }
    
    public static byte[] decodeBase64(String data) throws Exception {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    //解析XML格式的密钥，外部实体一律解析为空内容
    private static Document parseXml(String xml) throws Exception {
        SAXReader reader = new SAXReader();
        // Any external entity referenced by the XML resolves to empty content instead of being
        // loaded.
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return reader.read(new StringReader(xml));
    }
    
    /**
     * Expects a root element with Modulus and Exponent children; a missing element, bad Base64 or
     * an invalid key is caught and yields null.
     */
    public static PublicKey getPublicKey(String pubkey){
		try {
            Document doc= parseXml(pubkey);
        	// Signum 1 reads the decoded bytes as an unsigned big-endian magnitude, so a leading
        	// byte with its top bit set does not give a negative modulus.
        	BigInteger Module=new BigInteger(1,decodeBase64((String) doc.getRootElement().element("Modulus").getData()));
    		BigInteger Exponent=new BigInteger(1,decodeBase64((String) doc.getRootElement().element("Exponent").getData()));
    		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(Module,Exponent));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
   
	 /**
	  * derdata must be an X.509 SubjectPublicKeyInfo encoding; on failure the stack trace is
	  * printed and null is returned.
	  */
	 public  static PublicKey getPublicDerKey(byte[] derdata){
			try {
			 return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(derdata));
			 
			 } catch (Exception e) {
				e.printStackTrace();
				return null;
			 }
		}
	   
    /**
     * Builds a CRT private key from the Modulus, Exponent, D, P, Q, DP, DQ and InverseQ elements;
     * if any one is missing, the whole call returns null.
     */
    public  static PrivateKey getPrivateKey(String prikey){
		try {	
            Document doc= parseXml(prikey);
        	BigInteger Module=new BigInteger(1,decodeBase64((String) doc.getRootElement().element("Modulus").getData()));
    		BigInteger Exponent=new BigInteger(1,decodeBase64((String) doc.getRootElement().element("Exponent").getData()));
    		BigInteger D=new BigInteger(1,decodeBase64((String) doc.getRootElement().element("D").getData()));
    		BigInteger P=new BigInteger(1,decodeBase64((String) doc.getRootElement().element("P").getData()));
    		BigInteger Q=new BigInteger(1,decodeBase64((String) doc.getRootElement().element("Q").getData()));
    		BigInteger DP=new BigInteger(1,decodeBase64((String) doc.getRootElement().element("DP").getData()));
    		BigInteger DQ=new BigInteger(1,decodeBase64((String) doc.getRootElement().element("DQ").getData()));
    		BigInteger InverseQ=new BigInteger(1,decodeBase64((String) doc.getRootElement().element("InverseQ").getData()));
    		RSAPrivateCrtKeySpec keysps=new RSAPrivateCrtKeySpec(Module,Exponent,D,P,Q,DP,DQ,InverseQ);    		
    	    return KeyFactory.getInstance("RSA").generatePrivate(keysps);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	 }
    
    
 
    /**
     * RSA公钥加密
     *
     * @param publicKey
     *            公钥
     * @param str
     *            加密字符串
     * @return 密文
     * @throws Exception
     *             加密过程中的异常信息
     */
    public static String encrypts( PublicKey publicKey, String str) throws Exception {
        //RSA加密
        return encrypt(publicKey, str.getBytes("UTF-8"));

    }
    
    /**
     * RSA公钥加密
     *
     * @param publicKey
     *            公钥
     * @param plainTextData
     *            加密字节数据
     * @return 密文，加密失败时返回空字符串
     * @throws Exception
     *             加密过程中的异常信息
     */

    @SuppressWarnings("resource")
	public static String encrypt( PublicKey publicKey, byte[] plainTextData)
            throws Exception {
        // Stays empty when a caught cipher error occurs; empty plaintext skips the loop, so it
        // also returns an empty string.
        String output="";
        byte[] encbyte;
    	try {
    		Cipher cipher= Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            int inputLen = plainTextData.length;
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
    		int offSet = 0;
    		byte[] cache;
    		int i = 0;
    		// 对数据分段加密
    		while (inputLen - offSet > 0) {
    			// Example: 300 bytes go in as pieces of 117, 117 and 66; with a 1024-bit key each
    			// becomes a 128-byte block, so 384 bytes are Base64-encoded.
    			if (inputLen - offSet > MAXENCRYPTSIZE) {
    				cache = cipher.doFinal(plainTextData, offSet, MAXENCRYPTSIZE);
    			} else {
    				cache = cipher.doFinal(plainTextData, offSet, inputLen - offSet);
    			}
    			out.write(cache, 0, cache.length);
    			i++;
    			offSet = i * MAXENCRYPTSIZE;
    		}
            encbyte=out.toByteArray();
            output=encodeBase64(encbyte);
            return output;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
        return output;

    }
    /**
     * RSA私钥解密
     *
     * @param privateKey
     *            私钥
     * @param plainTextData
     *            密文字节数据
     * @return 明文，解密失败时返回空字符串
     * @throws Exception
     *             解密过程中的异常信息
     */
       
    public static String decrypt(PrivateKey privateKey, byte[] plainTextData)
            throws Exception {
        // Returned empty when the key, padding or a block is rejected; other exceptions propagate
        // to the caller.
        String output="";
        byte[] decbyte;
        try {
       	    Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            int inputLen = plainTextData.length;
    		ByteArrayOutputStream out = new ByteArrayOutputStream();
    		int offSet = 0;
    		byte[] cache;
    		int i = 0;
    		// 对数据分段解密
    		while (inputLen - offSet > 0) {
    			// Each 128-byte slice is one block, so 384 bytes decrypt as three slices. The
    			// plaintext pieces are joined before UTF-8 decoding, so a character split across
    			// two pieces is still read whole.
    			if (inputLen - offSet > MAXDECRYPTSIZE) {
    				cache = cipher.doFinal(plainTextData, offSet, MAXDECRYPTSIZE);
    			} else {
    				cache = cipher.doFinal(plainTextData, offSet, inputLen - offSet);
    			}
    			out.write(cache, 0, cache.length);
    			i++;
    			offSet = i * MAXDECRYPTSIZE;
    		}
            decbyte=out.toByteArray();
            output=new String(decbyte, "UTF-8");
            return output;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
        return output;

    }
}
