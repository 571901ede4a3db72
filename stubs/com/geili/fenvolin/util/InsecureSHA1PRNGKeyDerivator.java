// Stand-in for the app's key derivation helper (com.geili.fenvolin.util): derives a key of the
// asked length from a password, the same every time, by chained SHA-1 digests.
package com.geili.fenvolin.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InsecureSHA1PRNGKeyDerivator {

    public static byte[] deriveInsecureKey(byte[] password, int keySizeInBytes) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] key = new byte[keySizeInBytes];
            byte[] block = sha1.digest(password);
            for (int done = 0, counter = 1; done < keySizeInBytes; counter++) {
                int n = Math.min(block.length, keySizeInBytes - done);
                System.arraycopy(block, 0, key, done, n);
                done += n;
                sha1.update(block);
                sha1.update(password);
                block = sha1.digest(new byte[]{(byte) counter});
            }
            return key;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
