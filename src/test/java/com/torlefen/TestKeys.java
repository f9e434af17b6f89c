/*
 * Generates RSA key pairs for tests and writes them as .NET RSAKeyValue XML, with each number as
 * unsigned big-endian Base64. Both XML forms read their numbers from the CRT private key; the
 * public form takes only the modulus and the public exponent.
 */
package com.torlefen;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.Base64;

/** RSA key pairs made for a test, in the .NET RSAKeyValue XML form that RSACryption reads. */
public class TestKeys {
    public static KeyPair generate() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    static String b64(BigInteger v) {
        byte[] b = v.toByteArray();
        // toByteArray adds a leading zero byte when the top bit is set, to keep the value
        // positive. The XML form has no sign byte, so that byte is dropped: 255 comes out as 00
        // FF, is written as FF, and encodes to "/w==".
        if (b[0] == 0) b = Arrays.copyOfRange(b, 1, b.length);
        return Base64.getEncoder().encodeToString(b);
    }

    public static String publicXml(KeyPair k) {
        RSAPrivateCrtKey p = (RSAPrivateCrtKey) k.getPrivate();
        return "<RSAKeyValue><Modulus>" + b64(p.getModulus()) + "</Modulus><Exponent>" + b64(p.getPublicExponent()) + "</Exponent></RSAKeyValue>";
    }

    public static String privateXml(KeyPair k) {
        RSAPrivateCrtKey p = (RSAPrivateCrtKey) k.getPrivate();
        // The elements follow the .NET order, with DP and DQ the CRT exponents of P and Q, and
        // InverseQ the CRT coefficient.
        return "<RSAKeyValue><Modulus>" + b64(p.getModulus()) + "</Modulus><Exponent>" + b64(p.getPublicExponent())
                + "</Exponent><P>" + b64(p.getPrimeP()) + "</P><Q>" + b64(p.getPrimeQ()) + "</Q><DP>" + b64(p.getPrimeExponentP())
                + "</DP><DQ>" + b64(p.getPrimeExponentQ()) + "</DQ><InverseQ>" + b64(p.getCrtCoefficient())
                + "</InverseQ><D>" + b64(p.getPrivateExponent()) + "</D></RSAKeyValue>";
    }
}
