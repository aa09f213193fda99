/*
 * Checks ReadPfxByte.readPfx2Cert, which reports by return code: 0 with the certificate and
 * private key filled in, -5 for a wrong password.
 */
package Union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ReadPfxByteTest {

    @Test
    public void readPfx2CertReadsCertificateAndKey() throws Exception {
        ReadPfxByte pfx = new ReadPfxByte();

        assertEquals(0, pfx.readPfx2Cert(JnkyServerTest.read("shanghu.pfx"), "1111"));
        String pem = new String(JnkyServerTest.read("shanghu.cer"), "UTF-8");
        // Cert holds the certificate's Base64 body with PEM armour lines and all whitespace
        // removed.
        assertEquals(pem.replaceAll("-----[A-Z ]+-----|\\s", ""), pfx.Cert);
        assertNotNull(pfx.priRsaKey);
    }

    @Test
    public void readPfx2CertRefusesAWrongPassword() throws Exception {
        assertEquals(-5, new ReadPfxByte().readPfx2Cert(JnkyServerTest.read("shanghu.pfx"), "2222"));
    }
}
