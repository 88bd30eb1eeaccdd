/*
 * Builds an update package description from HTTP-style response headers, where each OtaPackage key
 * maps to a list of values and only the first value is read. An absent or empty header leaves its
 * field null, or zero for the version code, and the getters return what was stored.
 */
package com.cw.bytefly.update_test;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RemotePackageInfo {
	private String name;
	private String version;
	private int versionCode;
	private String size;
	private String descText;
	private String md5;  //升级包md5值

	public RemotePackageInfo(Map<String, List<String>> headerFields) {
		List<String> mapHeader;
		//获取文件名
		mapHeader = headerFields.get("OtaPackageName");
		if ((mapHeader != null) && (mapHeader.size() > 0)) {
			this.name = (mapHeader.get(0));
		}

		//获取版本号
		mapHeader = headerFields.get("OtaPackageVersion");
		if ((mapHeader != null) && (mapHeader.size() > 0)) {
			this.version = (mapHeader.get(0));
			// Dots are removed and the rest is parsed as one integer, so "1.2.3" becomes 123; any
			// non-digit that remains makes parseInt throw NumberFormatException.
			this.versionCode = Integer.parseInt(this.version.replaceAll("\\.", ""));
		}

		//获取大小
		mapHeader = headerFields.get("OtaPackageSize");
		if ((mapHeader != null) && (mapHeader.size() > 0)) {
			this.size = (mapHeader.get(0));
		}

		//获取描述
		mapHeader = headerFields.get("OtaPackageDesc");
		if ((mapHeader != null) && (mapHeader.size() > 0)) {
			try {
				// Reverses URL encoding, turning %XX sequences into UTF-8 characters and '+' into
				// spaces.
				this.descText = URLDecoder.decode(mapHeader.get(0), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		//获取MD5
		mapHeader = headerFields.get("OtaPackageMd5");
		if ((mapHeader != null) && (mapHeader.size() > 0)) {
			this.md5 = (mapHeader.get(0));
		}
	}

	public String getName() {
		return name;
	}

	public String getSize() {
		return size;
	}

	public String getVersion() {
		return version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getMd5() {
		if (md5 == null) {
			return null;
		}
		// Lowercased with Locale.ROOT so the result does not depend on the device locale's case
		// rules.
		return md5.toLowerCase(Locale.ROOT);
	}

	public String getDescText() {
		return descText;
	}
}
