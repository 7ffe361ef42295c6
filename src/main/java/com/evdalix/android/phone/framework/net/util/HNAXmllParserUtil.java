/*
 * Turns XML reply text into bean objects with an XmlPullParser. Each public method walks the start
 * tags in document order, creates its root object when the root element appears, and copies the
 * text of each known child element into a setter. Tag names match without regard to case, and
 * unknown tags are skipped. Parse and I/O errors are printed and swallowed, so the caller gets
 * whatever was built so far. A null or empty string gives null, and so does a document whose root
 * element never appears.
 */
package com.evdalix.android.phone.framework.net.util;

import com.evdalix.android.phone.framework.net.javabean.AppVersionInfo;
import com.evdalix.android.phone.framework.net.javabean.InitializationInfo;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 此类是用于解析xml的工具类
 * 
 */
public class HNAXmllParserUtil {

	/**
	 * Builds an HNAKey from a "Key" element and its children; returns null for null or empty
	 * input, or when no "Key" tag occurs.
	 */
	public static HNAKey getHNAKey(String xml) {
		XmlPullParser parser;
		HNAKey info = null;
		// Empty input returns before any parser is created, so callers must treat null as "no
		// data" rather than as a parse failure.
		if (null == xml || xml.equals("")) {
			return null;
		} else {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				// Namespace awareness makes getName return the local name, so a prefixed tag such
				// as p:Key still matches "Key".
				factory.setNamespaceAware(true);
				parser = factory.newPullParser();
				parser.setInput(new StringReader(xml));
				// getEventType yields START_DOCUMENT first and next() advances until END_DOCUMENT;
				// only START_TAG events do any work, and text, end tags and other events fall
				// through to default.
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
						.next()) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						// The root tag must precede its children: the object is created here and
						// the later branches write into it, and a second "Key" tag replaces the
						// object, dropping fields already set.
						if (name.equalsIgnoreCase("Key")) {
							info = new HNAKey();
						} else if (name.equalsIgnoreCase("reqEncrpytType")) {
							// nextText returns the element's text and leaves the parser on that
							// element's END_TAG, so the loop's next() moves past it; for example
							// <reqEncrpytType>X</reqEncrpytType> sets the request type to "X".
							info.setRequestType(parser.nextText());
						} else if (name.equalsIgnoreCase("respEncrpytType")) {
							info.setResponseType(parser.nextText());
						} else if (name.equalsIgnoreCase("publicKey1")) {
							info.setPublicKey1(parser.nextText());
						} else if (name.equalsIgnoreCase("privateKey1")) {
							info.setPrivateKey1(parser.nextText());
						} else if (name.equalsIgnoreCase("publicKey2")) {
							info.setPublicKey2(parser.nextText());
						} else if (name.equalsIgnoreCase("privateKey2")) {
							info.setPrivateKey2(parser.nextText());
						}
						break;
					default:
						break;
					}
				}
			} catch (XmlPullParserException e) {
				// Errors are only printed; control falls through to return the partly filled
				// object.
				ThrowableExtension.printStackTrace(e);
			} catch (IOException e) {
				ThrowableExtension.printStackTrace(e);
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return info;

		}
	}

	/**
	 * 此方法是用于解析初始化返回的xml
	 * 
	 * @param result
	 *            初始化返回的xml
	 * @return 初始化信息，解析失败时可能为null
	 */
	public static InitializationInfo parserInitializationInfo(String result) {
		// versionInfo stays null until a CheckAppVersion tag creates it; it is attached to info at
		// once, so later version tags fill the same object reached through info.
		InitializationInfo info = null;
		AppVersionInfo versionInfo = null;
		if (null == result || result.equals("")) {
			return null;
		} else {
			try {
				XmlPullParserFactory factory = XmlPullParserFactory
						.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xmlPullParser = factory.newPullParser();
				xmlPullParser.setInput(new StringReader(result));
				for (int eventType = xmlPullParser
						.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser
						.next()) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						String name = xmlPullParser.getName();
						// MobileInit creates the result object; every other branch writes into an
						// object created by an earlier tag.
						if (name.equalsIgnoreCase("MobileInit")) {
							info = new InitializationInfo();
						} else if (name.equalsIgnoreCase("DeviceInfoIsGot")) {
							info.setDeviceInfoIsGot(xmlPullParser.nextText());
						} else if (name.equalsIgnoreCase("SessionID")) {
							info.setSessionID(xmlPullParser.nextText());
						} else if (name.equalsIgnoreCase("c2sKey")) {
							info.setC2sKey(xmlPullParser.nextText());
						} else if (name.equalsIgnoreCase("s2cKey")) {
							info.setS2cKey(xmlPullParser.nextText());
						} else if (name.equalsIgnoreCase("c2sType")) {
							info.setC2sType(xmlPullParser.nextText());
						} else if (name.equalsIgnoreCase("s2cType")) {
							info.setS2cType(xmlPullParser.nextText());
						} else if (name.equalsIgnoreCase("QueryDev")) {
							info.setQueryDev(xmlPullParser.nextText());
						} else if (name.equalsIgnoreCase("CheckAppVersion")) {
							// The empty AppVersionInfo is attached before its children are read,
							// so values set afterwards are visible through info's reference.
							versionInfo = new AppVersionInfo();
							info.setVersionInfo(versionInfo);
						} else if (name.equalsIgnoreCase("UpdateLevelID")) {
							versionInfo.setUpdateLevelID(xmlPullParser
									.nextText());
						} else if (name.equalsIgnoreCase("IsNewVersion")) {
							versionInfo
									.setIsNewVersion(xmlPullParser.nextText());
						} else if (name.equalsIgnoreCase("CurrentAppVersion")) {
							versionInfo.setCurrentAppVersion(xmlPullParser
									.nextText());
						} else if (name.equalsIgnoreCase("CurrentDownloadURL")) {
							versionInfo.setCurrentDownloadURL(xmlPullParser
									.nextText());
						} else if (name
								.equalsIgnoreCase("CurrentAppVersionInfo")) {
							// 忽略该元素
						} else if (name.equalsIgnoreCase("UpdateAppVerInfo")) {
							// 忽略该元素
						} else if (name.equalsIgnoreCase("VerChangeInfo")) {
							versionInfo
									.setVerChangeInfo(xmlPullParser.nextText());
						} else if (name.equalsIgnoreCase("UpdateVerChangeInfo")) {
							versionInfo.setUpdateVerChangeInfo(xmlPullParser
									.nextText());
						} else if (name.equalsIgnoreCase("CurrentReleaseTime")) {
							versionInfo.setCurrentReleaseTime(xmlPullParser
									.nextText());
						} else if (name.equalsIgnoreCase("UpdateAppVer")) {
							versionInfo
									.setUpdateAppVer(xmlPullParser.nextText());
						} else if (name.equalsIgnoreCase("UpdateAppVerInfo")) {
							versionInfo.setUpdateAppVerInfo(xmlPullParser
									.nextText());
						} else if (name.equalsIgnoreCase("UpdateDownloadURL")) {
							versionInfo.setUpdateDownloadURL(xmlPullParser
									.nextText());
						} else if (name.equalsIgnoreCase("UpdateReleaseTime")) {
							versionInfo.setUpdateReleaseTime(xmlPullParser
									.nextText());
						}
						break;
					default:
						break;
					}
				}
			} catch (XmlPullParserException e) {
				ThrowableExtension.printStackTrace(e);
			} catch (IOException e) {
				ThrowableExtension.printStackTrace(e);
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			// May return a partly filled object if parsing stopped on an error after MobileInit
			// was seen.
			return info;
		}
	}
}
