/*
 * Reads the app's own signing certificate and copies its signature algorithm, public key, serial
 * number, subject name and a hex digest of the encoded certificate into a SignatureInfo.
 * getSignatureInfo fetches the signature from the package manager and hands its bytes to
 * parseSignature. Any failure there is printed and null is returned.
 */
package com.quaviro.sled;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apaches.commons.codec.digest.DigestUtils;

/**
 * 获取应用签名信息
 */
public class PackageSignature {
	
	public static SignatureInfo getSignatureInfo(Context context) {
		try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signature is used, so if the package has several, the rest are
			// ignored.
			Signature signature = packInfo.signatures[0];
			return parseSignature(signature.toByteArray());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 解析签名信息
	 * 
	 * @throws java.security.cert.CertificateException
	 */
	protected static SignatureInfo parseSignature(byte[] signature) throws CertificateException {
		// The signature bytes are parsed as an X.509 certificate, and input that isn't one throws
		// CertificateException to the caller.
		CertificateFactory certFactory = CertificateFactory
				.getInstance("X.509");
		X509Certificate cert = (X509Certificate) certFactory
				.generateCertificate(new ByteArrayInputStream(signature));
		// The digest covers the whole encoded certificate, not just the public key.
		String shaHex = DigestUtils.shaHex(cert.getEncoded());
		SignatureInfo signatureInfo = new SignatureInfo();
		signatureInfo.setSigAlgName(cert.getSigAlgName());
		signatureInfo.setPublicKey(cert.getPublicKey().toString());
		signatureInfo.setSerialNumber(cert.getSerialNumber().toString());
		signatureInfo.setSubjectDN(cert.getSubjectDN().toString());
		signatureInfo.setShaHex(shaHex);
		return signatureInfo;
	}

	/**
	 * Plain holder of strings, where each field stays null until its setter is called.
	 */
	public static class SignatureInfo {
		protected String sigAlgName;
		protected String publicKey;
		
		protected String serialNumber;
		
		protected String subjectDN;
		
		protected String shaHex;

		public SignatureInfo() {
		}

		public String getSigAlgName() {
			return sigAlgName;
		}

		public void setSigAlgName(String sigAlgName) {
			this.sigAlgName = sigAlgName;
		}

		public String getPublicKey() {
			return publicKey;
		}

		public void setPublicKey(String publicKey) {
			this.publicKey = publicKey;
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public void setSerialNumber(String serialNumber) {
			this.serialNumber = serialNumber;
		}

		public String getSubjectDN() {
			return subjectDN;
		}

		public void setSubjectDN(String subjectDN) {
			this.subjectDN = subjectDN;
		}

		public String getShaHex() {
			return shaHex;
		}

		public void setShaHex(String shaHex) {
			this.shaHex = shaHex;
		}
	}
}
