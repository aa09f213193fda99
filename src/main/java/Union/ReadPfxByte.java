/*
 * Pulls the certificate and private key out of a PKCS#12 byte array with the BouncyCastle provider
 * and exposes them in two fields that JnkyServer reads. readPfx2Cert sets Cert to single-line
 * Base64 DER and priRsaKey to the key, and reports success as 0 and any failure as -5.
 */
package Union;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Base64;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class ReadPfxByte {
	public String Cert;// base64格式证书
	protected PrivateKey priRsaKey;// pfx 私钥

	/**
	 * Loads a PFX file from the working directory and prints its certificate and key, throwing
	 * UnionException when readPfx2Cert does not return 0.
	 */
	public static void main(String[] args) {

		try {
			FileInputStream in1 = new FileInputStream("shanghu.pfx");
			int i = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while ((i = in1.read()) != -1) {
				out.write(i);
			}
			in1.close();
			ReadPfxByte pfx = new ReadPfxByte();
			if (pfx.readPfx2Cert(out.toByteArray(), "1111") != 0)
				throw new UnionException("取pfx证书和私钥错");
			System.out.println(pfx.Cert);// 打印base64证书
			System.out.println(pfx.priRsaKey.toString());// 打印私钥
		} catch (Exception e) {
			System.out.println(e);
		}

	}

	// 读取pfx中的证书和私钥，成功返回0，失败返回-5
	public int readPfx2Cert(byte[] pfxByte, // pfx证书字节
			String pfxPass) // 证书口令
	{
		Security.addProvider(new BouncyCastleProvider());
		String pfxAlias = "";

		try {
			ByteArrayInputStream pfxStream = new ByteArrayInputStream(pfxByte);// 获得二进制格式库流

			KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
			ks.load(pfxStream, pfxPass.toCharArray());// 第一个参数为二进制流，不是文件名，第二个为口令
			int aliasCount = 0;

			// 取最后一个别名并统计别名个数
			Enumeration aliases = ks.aliases();
			// The loop keeps the last alias; with more than one entry only a warning is printed.
			// With none, the alias stays empty, getCertificate returns null and the resulting
			// exception yields -5.
			while (aliases.hasMoreElements()) {
				pfxAlias = aliases.nextElement().toString();
				aliasCount++;
			}
			if (aliasCount != 1) {
				System.out.println("此文件中证书数不等于1");
			}
			this.Cert = getBASE64(ks.getCertificate(pfxAlias).getEncoded());
			// The key is unlocked with the same password as the store.
			this.priRsaKey = (PrivateKey) ks.getKey(pfxAlias, pfxPass.toCharArray());

		} catch (Exception e) {
			// Every failure, including a wrong password or null input, is reduced to -5.
			return -5;
		}

		return 0;

	}

	// get base64
	private String getBASE64(byte[] s) {
		if (s == null)
			return null;
		// Same single-line MIME encoding as JnkyServer.getBASE64.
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

	// from base64
	private byte[] getFromBASE64(String s) {
		if (s == null)
			return null;
		String begin = "-----BEGIN CERTIFICATE-----";
		String end = "-----END CERTIFICATE-----";

		// Only the leading header is removed here; the MIME decoder skips line breaks, and a
		// decode failure yields null.
		if (s.startsWith(begin))
			s = s.substring(begin.length());

		Base64.Decoder decoder = Base64.getMimeDecoder();
		try {
			return decoder.decode(s);
		} catch (Exception e) {
			return null;
		}
	}

}
