/*
 * Builds and opens a two-layer packet that is signed and then encrypted for exchange with a bank.
 * EnvelopData signs the text with the merchant private key from a PFX and wraps the text,
 * signature and merchant certificate in an inner packet. It encrypts that packet with a fresh 3DES
 * key and random IV, encrypts the key and IV with the bank certificate's RSA public key, and
 * Base64-encodes the result. DecryptData does the reverse: it RSA-decrypts the key block,
 * 3DES-decrypts the inner packet, splits it by its length fields and verifies the signature with
 * the bank key. Both methods overwrite the shared fields symmetryKey, IV and PubRsaKey, which the
 * private helpers read. All length fields are little-endian, written by int2Byte and read by
 * byte2Int.
 */
package Union;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class JnkyServer {

    /**
     * Merchant RSA private key from the PFX, used to sign in EnvelopData and to open the key block
     * in DecryptData.
     */
    private PrivateKey PriRsaKey;// PKCS1私钥
    /**
     * Set by the first constructor and set again from bankCert before each RSA encryption or
     * verification; the second constructor leaves it null.
     */
    private PublicKey PubRsaKey;// PKCS1公钥
    /**
     * Merchant certificate as single-line Base64 of DER bytes, decoded and embedded in every inner
     * packet.
     */
    private String Cert;// base64证书
    private byte[] bankCert;// 银行证书
    private String symmetryAlgorithms_all = "DESede/CBC/PKCS5Padding";// [3DES对称算法(全写)]
    private String symmetryAlgorithms = "DESede";// [3DES对称算法(简写)]
    /**
     * Bit size passed to KeyGenerator; DecryptData builds a 24-byte key from 16 transmitted bytes,
     * which matches this two-key size.
     */
    private int symmetryKeyLen = 112;// 3DES密钥长度
    private String RsaAlgorithms = "RSA/ECB/PKCS1Padding";// RSA算法
    private String signatureAlgorithms = "SHA1WithRSA";// 数字签名
    /**
     * Null until EnvelopData draws a random one or DecryptData reads one from the key block.
     */
    private IvParameterSpec IV;// 向量
    private Key symmetryKey;// 对称密钥
    private SecureRandom random;// 随机数

    // Constructor
    public JnkyServer(byte[] bankCert, byte[] pfxByte, String pfxPass) throws UnionException, Exception {
        // Registering BouncyCastle again adds nothing, because Security.addProvider returns -1
        // when a provider of that name is already installed.
        Security.addProvider(new BouncyCastleProvider());

        ReadPfxByte rd = new ReadPfxByte();
        // When the read fails, readPfx2Cert returns -5 and leaves its fields null, so PriRsaKey
        // and Cert become null here and the error only appears at the first signing or RSA
        // decryption.
        rd.readPfx2Cert(pfxByte, pfxPass);
        PriRsaKey = rd.priRsaKey;// 设置PKCS1私钥
        Cert = rd.Cert;// base64证书
        try {
            // Parsing the bank certificate here makes a bad certificate fail at construction with
            // UnionException instead of at the first call.
            PubRsaKey = this.certDispose(bankCert).getPublicKey();// 公钥
        } catch (Exception e) {
            throw new UnionException("取证书错");
        }

        this.bankCert = bankCert;// 银行证书
        random = new SecureRandom();
        IV = null;
    }

    /**
     * Builds an instance without a bank certificate; bankCert stays null, so EnvelopData and
     * DecryptData, which both parse bankCert again, end in certDispose's UnionException.
     */
    public JnkyServer(byte[] pfxByte, String pfxPass) {
        Security.addProvider(new BouncyCastleProvider());
        ReadPfxByte rd = new ReadPfxByte();
        rd.readPfx2Cert(pfxByte, pfxPass);
        PriRsaKey = rd.priRsaKey;// 设置PKCS1私钥
        Cert = rd.Cert;// base64证书
        PubRsaKey = null;// 公钥
        random = new SecureRandom();
        IV = null;

    }

    // Test main
    static public void main(String[] args) {
        // Demo run: packs a sample string with the bank certificate and merchant PFX from the
        // working directory, then unpacks a Base64 packet read from a text file; any failure is
        // only printed.
        try {
            // 打包,银行规范
            JnkyServer test = new JnkyServer(JnkyServer.readFile("cmbc.cer").toByteArray(), JnkyServer.readFile("shanghu.pfx").toByteArray(), "1111");
            String strBase64 = test.EnvelopData("12345678**||民生银行");
            System.out.println(strBase64.length());

            // 解包
            JnkyServer unpacker = new JnkyServer(JnkyServer.readFile("cmbc.cer").toByteArray(), JnkyServer.readFile("shanghu.pfx").toByteArray(), "1111");
            // toString decodes the file bytes with the platform default charset, which leaves
            // Base64 text unchanged.
            String rstring = unpacker.DecryptData(JnkyServer.readFile("xx6.txt").toString());
            System.out.println(rstring);

        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * @Function: 打包
     *
     *            将传入的数据打包，返回银行能解析的"字符串格式"数据包
     *
     *            1.生成3DES密钥(DESKeyGen) 2.填充每个字段，包括:a.数据头和它后面数据的长度
     *            b.签名后的数据 c.证书 d.输入的数据 3.生成密钥简单包，用银行公钥加密，含向量(IV) 4.用3DES密钥加密数据包
     *            5.填充五个字段，包括:a.数据头和数据长度 b.加密后的数据长度 c.密钥简单包长度 d.加密后的数据 e.加密后的密钥简单包
     *
     * @Param1: 欲加密的数据
     *
     * @Return: 返回加密数据
     *
     */
    public String EnvelopData(String strPack) throws UnionException, Exception {

        // 签名
        byte[] signedData = signature(strPack.getBytes());
        // Cert holds single-line Base64 DER from ReadPfxByte, so this yields the raw certificate
        // bytes for the inner packet.
        byte[] certBytes = getFromBASE64(this.Cert);

        // 填装加密前数据包
        byte[] encBuff = new byte[9 + strPack.getBytes().length + signedData.length + certBytes.length];
        // Inner layout: tag 0x10, 4-byte text length, 2-byte signature length, 2-byte certificate
        // length, then text, signature and certificate. Example: 8 text bytes, a 128-byte
        // signature and a 600-byte certificate give 9 + 8 + 128 + 600 = 745 bytes.
        encBuff[0] = 0x10;
        // Lengths count bytes in the platform default charset, the same encoding DecryptData uses
        // to rebuild the string, so a multibyte character adds more than one.
        byte[] signedDataLen = int2Byte(strPack.getBytes().length, 4);// 获得明文数据二进制长度
        copyarray(signedDataLen, 0, encBuff, 1, 4);// 明文数据长度字段
        // Only the low two bytes are kept, so a value above 65535 would not read back correctly.
        byte[] signLen = int2Byte(signedData.length, 2);// 获得签名后数据二进制长度
        copyarray(signLen, 0, encBuff, 5, 2);// 签名后数据长度字段
        byte[] certLen = int2Byte(certBytes.length, 2);// 获得证书二进制长度
        copyarray(certLen, 0, encBuff, 7, 2);// 证书长度字段

        copyarray(strPack.getBytes(), 0, encBuff, 9, strPack.getBytes().length);// 拷贝数据明文
        copyarray(signedData, 0, encBuff, 9 + strPack.getBytes().length, signedData.length);// 签名
        copyarray(certBytes, 0, encBuff, 9 + strPack.getBytes().length + signedData.length,
                certBytes.length);// 证书

        // 生成3DES密钥
        symmetryKeyGen();

        // 3DES加密数据包
        byte[] iv = new byte[8];
        // Every packet gets a new key from symmetryKeyGen and a new 8-byte IV; symmetryEncrypte
        // reads both from the fields, so both must be set before it runs.
        random.nextBytes(iv);
        this.IV = new IvParameterSpec(iv);
        // PKCS5 padding always adds 1 to 8 bytes, so the 745-byte example becomes 752 bytes of
        // ciphertext.
        byte[] threeDESBuff = symmetryEncrypte(encBuff);

        // 组装密钥结构为密钥简单包
        byte[] keyBlock = new byte[24];
        // Key block: the first 16 bytes of the encoded key, then the 8 IV bytes. DecryptData reads
        // the IV from bytes 16..23, then copies bytes 0..7 over them to rebuild the third key
        // part.
        copyarray(symmetryKey.getEncoded(), 0, keyBlock, 0, 16);
        copyarray(iv, 0, keyBlock, 16, 8);
        // 赋值银行证书
        this.PubRsaKey = this.certDispose(this.bankCert).getPublicKey();
        // 公钥加密密钥简单包
        byte[] encKeyBlock = RSApubEncrypto(keyBlock);

        // 打包
        byte[] packBytes = new byte[7 + threeDESBuff.length + encKeyBlock.length];
        // Outer layout: tag 0x01, 4-byte ciphertext length, 2-byte encrypted key block length,
        // then ciphertext and key block. With the example above and a 1024-bit bank key this is 7
        // + 752 + 128 = 887 bytes.
        packBytes[0] = 0x01;
        byte[] lenBuff = int2Byte(threeDESBuff.length, 4);
        copyarray(lenBuff, 0, packBytes, 1, 4);
        lenBuff = int2Byte(encKeyBlock.length, 2);
        copyarray(lenBuff, 0, packBytes, 5, 2);
        copyarray(threeDESBuff, 0, packBytes, 7, threeDESBuff.length);
        copyarray(encKeyBlock, 0, packBytes, 7 + threeDESBuff.length, encKeyBlock.length);

        // 返回BASE64
        return getBASE64(packBytes);

    }

    /**
     * @Function: 解包
     *
     *            将传入的数据解包，返回清文
     *
     *            1.base64解码 2.取加密数据 3.私钥解密密钥包 4.验证签名
     *
     * @Param1: 欲解密的数据
     *
     * @Return: 返回解密数据
     *
     */
    public String DecryptData(String strBuff) throws UnionException, Exception {
        if (strBuff == null)
            throw new UnionException("数据包空");

        byte[] streamSource;
        int totalLen = 0;
        // getFromBASE64 returns null for invalid Base64, so the next check reports that input the
        // same way as a wrong leading tag; only outer packets tagged 0x12 pass.
        streamSource = getFromBASE64(strBuff);
        if (streamSource == null || streamSource[0] != 0x12)
            throw new UnionException("数据包错");

        byte[] lenByte = new byte[4];
        // Reads the outer layout: ciphertext length at bytes 1..4, key block length at 5..6,
        // ciphertext from byte 7 and the key block right after it. A declared length larger than
        // the data makes copyarray throw ArrayIndexOutOfBoundsException.
        copyarray(streamSource, 1, lenByte, 0, 4);
        totalLen = byte2Int(lenByte);// 3DES数据长度

        byte[] encData = new byte[totalLen];
        copyarray(streamSource, 7, encData, 0, totalLen);

        byte[] encKeyBlockLenByte = new byte[2];
        copyarray(streamSource, 5, encKeyBlockLenByte, 0, 2);
        int encKeyBlockLen = byte2Int(encKeyBlockLenByte);

        byte[] encKeyBlock = new byte[encKeyBlockLen];
        copyarray(streamSource, 7 + totalLen, encKeyBlock, 0, encKeyBlockLen);

        // 解密
        byte[] keyBlock = RSApriDecrypto(encKeyBlock);

        // 截取密钥
        this.IV = new IvParameterSpec(keyBlock, 16, 8);
        // 前8字节覆盖到16~23位，组成24字节3DES密钥
        copyarray(keyBlock, 0, keyBlock, 16, 8);
        // 设置密钥
        this.symmetryKey = new SecretKeySpec(keyBlock, 0, 24, symmetryAlgorithms);
        // 3DES解密数据
        byte[] resultClear = symmetryDecrypt(encData);
        // 解数据包
        if (resultClear[0] != 0x10)
            throw new Exception("明文数据包错");

        byte[] clearLenByte = new byte[4];
        // Inner layout as EnvelopData builds it: text length at bytes 1..4, signature length at
        // 5..6, certificate length at 7..8, and the three parts in that order from byte 9.
        copyarray(resultClear, 1, clearLenByte, 0, 4);
        int resultClearLen = byte2Int(clearLenByte);// 明文数据长度
        byte[] resultClearData = new byte[resultClearLen];
        copyarray(resultClear, 9, resultClearData, 0, resultClearLen);

        byte[] signatureBuffLenByte = new byte[2];
        copyarray(resultClear, 5, signatureBuffLenByte, 0, 2);
        int signatureBuffLen = byte2Int(signatureBuffLenByte);
        byte[] signatureBuff = new byte[signatureBuffLen];
        copyarray(resultClear, 9 + resultClearLen, signatureBuff, 0, signatureBuffLen);

        byte[] certByteLenByte = new byte[2];
        copyarray(resultClear, 7, certByteLenByte, 0, 2);
        int certByteLen = byte2Int(certByteLenByte);
        byte[] certByte = new byte[certByteLen];
        copyarray(resultClear, 9 + resultClearLen + signatureBuffLen, certByte, 0, certByteLen);

        // 公钥验签
        this.PubRsaKey = this.certDispose(this.bankCert).getPublicKey();
        boolean verified = verSignature(resultClearData, signatureBuff);
        if (!verified)
            throw new UnionException("签名验证错");
        // 转换为字符串
        return new String(resultClearData);
    }

    // RSA algorithms
    // RSA-pri-dec
    /**
     * @Function: RSA私钥解密
     *
     * @Param: src - 待解密数据
     *
     * @Return: 成功返回 - 解密成功的数据 失败返回 - 异常
     *
     */
    private byte[] RSApriDecrypto(byte[] src) throws UnionException, Exception {
        if (this.PriRsaKey == null)
            throw new UnionException("密钥未初始化");

        // Any cipher failure, such as a wrong key or a corrupt block, is rethrown as
        // UnionException with the provider's message appended.
        try {
            Cipher cipher = Cipher.getInstance(this.RsaAlgorithms);// 设置此密码的名字，初始化此密码
            cipher.init(Cipher.DECRYPT_MODE, this.PriRsaKey);// 初始化为私钥解密模式
            return cipher.doFinal(src);// 正式执行解密操作
        } catch (Exception e) {
            throw new UnionException("RSA私钥解密错" + e.getMessage());
        }
    }

    // RSA-pub-enc
    /**
     * @Function: RSA公钥加密
     *
     * @Param: src - 待加密数据
     *
     * @Return: 成功返回 - 加密成功的数据 失败返回 - 异常
     *
     */
    private byte[] RSApubEncrypto(byte[] src) throws Exception {
        if (this.PubRsaKey == null)
            throw new UnionException();

        // PKCS#1 v1.5 padding limits input to the modulus length minus 11 bytes, 117 for a
        // 1024-bit key, so the 24-byte key block fits; the output is as long as the modulus.
        try {
            Cipher cipher = Cipher.getInstance(this.RsaAlgorithms);
            cipher.init(Cipher.ENCRYPT_MODE, this.PubRsaKey);
            return cipher.doFinal(src);
        } catch (Exception e) {
            throw new UnionException("公钥加密错" + e.getMessage());
        }

    }

    /**
     *
     * @Function: 证书处理
     *
     * @Param: 证书字节
     *
     * @Return: X509证书
     *
     */
    private X509Certificate certDispose(byte[] cert) throws Exception {
        try {
            // 以流的形式获得证书
            InputStream byteStream = new ByteArrayInputStream(cert);
            // An X.509 CertificateFactory reads both DER and PEM input; every failure, a null
            // array included, becomes the certificate-error UnionException.
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(byteStream);
            byteStream.close();
            return certificate;
        } catch (Exception e) {
            throw new UnionException("证书错");
        }
    }

    // 3DES algorithms
    /**
     *
     * @Function: 3DES密钥加密
     *
     * @Param1: 欲加密的数据
     *
     * @Return: 返回加密数据
     *
     */
    private byte[] symmetryEncrypte(byte[] src) throws Exception {

        // Uses whatever symmetryKey and IV were last stored, so callers set both first.
        Cipher cipher = Cipher.getInstance(this.symmetryAlgorithms_all);// 设置此密码的名字，初始化此密码
        cipher.init(Cipher.ENCRYPT_MODE, this.symmetryKey, this.IV);// 设置密钥
        return cipher.doFinal(src);

    }

    /**
     *
     * @Function: 3DES密钥解密
     *
     * @Param1: 欲解密的数据
     *
     * @Return: 返回解密数据
     *
     */
    private byte[] symmetryDecrypt(byte[] src) throws Exception {
        // doFinal strips the PKCS5 padding and throws if it is malformed.
        Cipher cipher = Cipher.getInstance(this.symmetryAlgorithms_all);// 获取密码器
        cipher.init(Cipher.DECRYPT_MODE, this.symmetryKey, this.IV);// 设置密钥
        return cipher.doFinal(src);
    }

    // 3DES key generate
    /**
     *
     * @Function: 3DES生成密钥
     *
     */
    private void symmetryKeyGen() throws UnionException, Exception {

        try {
            // Produces a 112-bit DESede key whose encoded form is 24 bytes; EnvelopData sends only
            // the first 16.
            KeyGenerator kG = KeyGenerator.getInstance(this.symmetryAlgorithms);// 使用[3DES对称算法](简写)生成密钥
            kG.init(this.symmetryKeyLen);// 指定此密钥生成器的密钥长度，以位为单位。
            this.symmetryKey = kG.generateKey();// 生成3DES密钥

        } catch (Exception e) {
            throw new UnionException("对称密钥产生错" + e.getMessage());
        }
    }

    // Signature algorithms
    /**
     *
     * @Function: 数字签名
     *
     * @Param1: pack - 需要签名的数据
     *
     * @Return: 返回签名
     *
     */
    private byte[] signature(byte[] pack) throws Exception {
        // Signs the raw text bytes with the merchant private key; the signature is as long as the
        // RSA modulus, 128 bytes for a 1024-bit key.
        Signature signer = Signature.getInstance(signatureAlgorithms);// 指定签名算法:SHA1WithRSA
        signer.initSign(PriRsaKey);// 利用商户私钥，初始化为签名方法
        signer.update(pack);// 传入摘要
        return signer.sign();// 签名

    }

    // Signature verification
    /**
     *
     * @Function: 数字签名验证
     *
     * @Param1: pack - 原文数据
     *
     * @Param2: reCode - 签名
     *
     * @Return: 返回验证结果
     *
     */
    private boolean verSignature(byte[] pack, byte[] reCode) throws Exception {
        Signature verifier = Signature.getInstance(this.signatureAlgorithms);// 指定签名算法:SHA1WithRSA
        verifier.initVerify(this.PubRsaKey);// 利用公钥
        verifier.update(pack);// 传入原文
        // Returns false for a signature that does not match; a malformed one can throw
        // SignatureException instead.
        return verifier.verify(reCode);

    }

    // base64 en/decode
    private String getBASE64(byte[] s) {
        if (s == null)
            return null;
        // The MIME encoder splits output into 76-character lines; reading line by line and
        // appending drops the breaks, giving one unbroken Base64 string.
        Base64.Encoder encoder = Base64.getMimeEncoder();
        String temp = encoder.encodeToString(s);
        BufferedReader reader = new BufferedReader(new StringReader(temp));
        StringBuffer buffer = new StringBuffer();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
        } catch (Exception e) {
            return null;
        }
        return new String(buffer);

    }

    private byte[] getFromBASE64(String s) {
        if (s == null)
            return null;
        String begin = "-----BEGIN CERTIFICATE-----";
        String end = "-----END CERTIFICATE-----";

        // Removes a leading PEM header and every END marker; the MIME decoder then skips line
        // breaks and other characters outside the alphabet. Invalid input yields null instead of
        // an exception.
        if (s.startsWith(begin))
            s = s.substring(begin.length());
        s = s.replace(end, "");

        Base64.Decoder decoder = Base64.getMimeDecoder();
        try {
            return decoder.decode(s);
        } catch (Exception e) {
            return null;
        }
    }

    // int / byte convert
    /**
     *
     * @Function: byte转int
     *
     * @Param: src - 待转换的字节数据
     *
     * @Return: 成功 - 最大数据 失败 - 运行时异常
     *
     */
    private int byte2Int(byte[] src) {
        if (src == null)
            throw new IllegalArgumentException("byte array is null!");

        if (src.length > 8)
            throw new IllegalArgumentException("byte array size > 8 !");

        // Little-endian: the last byte ends up most significant. Example: {0x2C, 0x01} gives 0x01
        // << 8 | 0x2C = 300. Masking with 0xff stops negative bytes from sign-extending; a 4-byte
        // value whose top byte is 0x80 or more comes out negative.
        int r = 0;
        for (int i = src.length - 1; i >= 0; i--) {
            r <<= 8;
            r |= (src[i] & 0x00ff);
        }
        return r;
    }

    private byte[] int2Byte(int value, int size) {
        byte[] target = new byte[size];

        // Writes the lowest byte first, the inverse of byte2Int: 300 in 2 bytes is {0x2C, 0x01}.
        // Bytes beyond size are dropped, so 70000 in 2 bytes reads back as 4464.
        for (int i = 0; i < size; i++) {
            target[i] = (byte) (value & 0xff);
            value >>= 8;
        }
        return target;
    }

    // Copy byte array
    /**
     *
     * @Function: 字节复制
     *
     * @Param1: in - 待复制字节数组
     *
     * @Param2: offIn - 待复制字节偏移
     *
     * @Param3: out - 拷贝到的数组
     *
     * @Param4: offOut - 拷贝到位置的偏移
     *
     * @Param5: size - 拷贝大小
     *
     */
    private void copyarray(byte[] in, int offIn, byte[] out, int offOut, int size) {

        // Copies forward one byte at a time with only Java's own bounds checks; a size of 0 copies
        // nothing, and running past either array throws ArrayIndexOutOfBoundsException after the
        // earlier bytes are written.
        for (int i = offOut; i < offOut + size; i++) {
            out[i] = in[offIn];
            offIn++;
        }

    }

    // File stream read
    private static ByteArrayOutputStream readFile(String name) {

        // Reads the whole file one byte at a time; on any error it prints the exception and
        // returns null.
        try {
            FileInputStream in1 = new FileInputStream(name);
            int i = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while ((i = in1.read()) != -1) {
                out.write(i);
            }
            in1.close();
            return out;
        } catch (Exception e) {
            System.out.println(e);
            return null;
        }

    }

    // File stream write
    private static void writeFile(String name, byte[] in) {
        // Errors are printed, not thrown.
        try {
            FileOutputStream out = new FileOutputStream(name);
            out.write(in);
            out.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    private String byte2hex(byte[] b) { // 二进制转字符串
        String stmp = "";
        String hs = "";
        for (int n = 0; n < b.length; n++) {
            // Masking gives 0..255 and a single hex digit gets a leading zero, so {0x0A, 0xFF}
            // becomes 0A:FF.
            stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1)
                hs = hs + "0" + stmp;
            else
                hs = hs + stmp;
            if (n < b.length - 1)
                hs = hs + ":";
        }
        return hs.toUpperCase();
    }

}
