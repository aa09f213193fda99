/*
 * Round-trip tests for JnkyServer: a merchant-side server (bank certificate, merchant pfx) packs
 * text with EnvelopData, and a bank-side server (merchant certificate, bank pfx) stands in for the
 * bank by packing its own reply and rewriting the header byte. Shared helpers load key material
 * from test resources, fake the bank's reply and check that DecryptData fails with a
 * UnionException whose message starts with an expected prefix. All key files here use password
 * 1111.
 */
package Union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Base64;

import org.junit.Test;

public class JnkyServerTest {

    static byte[] read(String name) throws Exception {
        // A missing resource makes getResourceAsStream return null, so this fails with
        // NullPointerException.
        return JnkyServerTest.class.getResourceAsStream("/" + name).readAllBytes();
    }

    // 包头改为0x12: 银行与商户的数据包格式相同, 只有包头不同
    static String asReply(String packet) {
        byte[] bytes = Base64.getDecoder().decode(packet);
        // Only the first byte changes; the merchant's own packets start with 0x01.
        bytes[0] = 0x12;
        return Base64.getEncoder().encodeToString(bytes);
    }

    static String bankReply(String text) throws Exception {
        // Packed for the merchant's certificate, so only the merchant pfx can open it.
        return asReply(new JnkyServer(read("shanghu.cer"), read("cmbc.pfx"), "1111").EnvelopData(text));
    }

    static void assertRefused(String message, JnkyServer server, String packet) throws Exception {
        try {
            server.DecryptData(packet);
            fail("expected " + message);
        } catch (UnionException e) {
            // A prefix match lets the thrown message carry extra detail after the expected text.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void envelopDataMakesAPacketTheBankOpens() throws Exception {
        String packet = new JnkyServer(read("cmbc.cer"), read("shanghu.pfx"), "1111").EnvelopData("12345678**||民生银行");
        JnkyServer bank = new JnkyServer(read("shanghu.cer"), read("cmbc.pfx"), "1111");

        assertEquals(0x01, Base64.getDecoder().decode(packet)[0]);
        assertEquals("12345678**||民生银行", bank.DecryptData(asReply(packet)));

        // 银行证书也可以是二进制DER
        byte[] der = Base64.getMimeDecoder().decode(new String(read("cmbc.cer"), "UTF-8").replaceAll("-----[A-Z ]+-----", ""));
        packet = new JnkyServer(der, read("shanghu.pfx"), "1111").EnvelopData("DER");
        assertEquals("DER", bank.DecryptData(asReply(packet)));
    }

    @Test
    public void decryptDataOpensTheBanksReply() throws Exception {
        assertEquals("民生银行回执", new JnkyServer(read("cmbc.cer"), read("shanghu.pfx"), "1111").DecryptData(bankReply("民生银行回执")));
    }

    @Test
    public void decryptDataRefusesBadPackets() throws Exception {
        JnkyServer merchant = new JnkyServer(read("cmbc.cer"), read("shanghu.pfx"), "1111");
        String reply = bankReply("民生银行");

        assertRefused("数据包空", merchant, null);
        assertRefused("数据包错", merchant, merchant.EnvelopData("x"));
        // 不是银行签名的回执, 即使带着签名者自己的证书
        assertRefused("签名验证错", merchant, asReply(new JnkyServer(read("shanghu.cer"), read("shanghu.pfx"), "1111").EnvelopData("x")));
        // The bank's own pfx cannot decrypt a reply packed for the merchant.
        assertRefused("RSA私钥解密错", new JnkyServer(read("cmbc.pfx"), "1111"), reply);
        // A wrong pfx password does not fail in the constructor; the failure only shows at
        // DecryptData.
        assertRefused("密钥未初始化", new JnkyServer(read("shanghu.pfx"), "2222"), reply);
    }

    @Test
    public void constructorRefusesABadBankCertificate() throws Exception {
        try {
            new JnkyServer("not a certificate".getBytes(), read("shanghu.pfx"), "1111");
            fail("expected 取证书错");
        } catch (UnionException e) {
            assertEquals("取证书错", e.getMessage());
        }
    }
}
