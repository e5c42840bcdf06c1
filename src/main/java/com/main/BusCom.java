package com.main;

import com.common.Constants;
import com.common.DimmingArray;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BusCom implements Constants {

	private String accessKey = "";
	private String url = "busserver.example";
	private String url1 = "192.168.10.1";// DLM
											// IP
											// ADDRESS
	private String param1 = "";
	private String param2 = "";
	private String param3 = "";
	private String uuid = "";
	private String accessToken = "";
	private NetworkCommunication networkCommunication;
	private boolean poll = false;
	private String cmdURL = "/slbus/dlmcmd/";

	/**
	 * This returns url, which is separate from url1 returned by getUrl.
	 */
	public String getBaseUrl() {

		return url;
	}

	public void setBaseUrl(String baseUrl) {

		this.url = baseUrl;

	}

	private String readVersion() {
		try {
			// A missing resource makes the reader fail, which is caught, so "0.0.0" is returned
			// instead. An empty file gives null.
			InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("com/resources/version.txt");
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			return br.readLine();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "0.0.0";
	}

	/**
	 * This function returns the version details of the java library
	 * 
	 * @return: string - provides version details of the java library
	 */
	public String getLibVersion(String param) {
		String version = "{\"version\":\"" + readVersion() + "\", \"status\":\"pass\"}";
		return version;
	}

	public String getLibVersion() {
		String version = "{\"version\":\"" + readVersion() + "\", \"status\":\"pass\"}";
		return version;
	}

	public String getCmdURL() {

		return cmdURL;

	}

	public void setCmdURL(String cmdURL) {

		this.cmdURL = cmdURL;

	}

	private boolean isEnabled() {
		return poll;
	}

	public String getUserAccessToken() {
		return accessToken;
	}

	public void setUserAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * This function creates a onject for NetworkCommunication class
	 * 
	 * @param: nw -
	 *             NetworkCommunication class.
	 */
	public BusCom(NetworkCommunication nw) {
		networkCommunication = nw;
	}

	/**
	 * This function returns the cid of the bus object
	 * 
	 * @return: string - provides cid of the bus object
	 */
	public String getCid() {
		return accessKey;
	}

	/**
	 * This function is used to set the cid of the bus object
	 * 
	 * @param: cid
	 *             - cid which need to be assigned to the bus object
	 */
	public void setCid(String cid) {
		this.accessKey = cid;
	}

	/**
	 * This function returns the url of the bus object
	 * 
	 * @return: string - provides URL of the bus object
	 */
	public String getUrl() {
		return url1;
	}

	/**
	 * This function is used to set the URL of the bus object
	 * 
	 * @param: url
	 *             - URL which need to be assigned to the bus object
	 */
	public void setUrl(String url) {
		this.url1 = url;
	}

	/**
	 * This function is used to set the sparam1 for the bus object
	 * 
	 * @param: sparam1
	 *             - sparam1 which need to be assigned to the bus object
	 */
	public void setParam1(String sparam1) {
		this.param1 = sparam1;
	}

	// Converts a "NN%" string to a value on the 0..254 scale; "" when invalid
	private static String percentTo254(String intken) {
		String sval = "";
		try {
			if (intken.length() > 0 && intken.contains("%")) {
				String[] vArr = intken.split("\\%");
				int val = Integer.parseInt(vArr[0]);
				if (val < 0 || val > 100) {
					sval = "";
					return sval;
				}
				int sval_int = (int) Math.round(val * 254 / 100.0);
				sval = String.valueOf(sval_int);
				return sval;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sval;
	}

	// Looks up the dimming value for a "NN%" string; "" when invalid
	private static String percentToDimmingValue(String intken) {
		String sval = "";
		try {
			if (intken.length() > 0 && intken.contains("%")) {
				String[] vArr = intken.split("\\%");
				int val = Integer.parseInt(vArr[0]);
				if (val < 0 || val > 100) {
					sval = "";
					return sval;
				}
				// val is 0..100 here, so DimmingArray.dimmingLevels is indexed with those 101
				// positions only.
				sval = DimmingArray.dimmingLevels[val] + "";
				return sval;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sval;
	}

	private static String validateRange(String value, int min, int max) {
		String sval = "";
		try {
			if (value.length() > 0) {

				int val = Integer.parseInt(value);
				if (val < min || val > max) {
					sval = "";
					return sval;
				}
				sval = value;
				return sval;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sval;
	}

	private static String validateFourDigits(String intken, int min, int max) {
		String sval = "";
		try {

			// Exactly four characters are required, and the original text is returned, so leading
			// zeros survive: "0042" comes back as "0042". "-123" also has four characters but
			// parses to -123 and is rejected.
			if (intken.length() == 4) {

				int val = Integer.parseInt(intken);
				if (val < 0 || val > 9999) {
					sval = "";
					return sval;
				}
				sval = intken;
				return sval;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sval;
	}

	// Packs the decimal digits into 4-bit nibbles, lowest digit taken first
	private static int toBcd(String sval) {

		int packedbcd = 0;
		int intval = Integer.parseInt(sval);

		// The lowest digit ends up in the highest nibble, so the digit order is reversed. For 12,
		// the first pass gives 0x2 and the second gives 0x21. An input of 0 returns 0.
		while (intval != 0) {

			packedbcd = (packedbcd << 4) + (intval % 10);
			intval = intval / 10;
		}
		return (packedbcd);
	}

	// Returns min - 1 when the value is out of range
	private static int checkRange(int intval, int min, int max) {

		// Callers must test for the min - 1 sentinel, because an out-of-range value is never
		// returned as is.
		if (intval < min || intval > max) {
			return (min - 1);
		} else {
			return intval;
		}
	}

	// Maps 6-bit indices to '0'-'9', 'A'-'Z', 'a'-'z', '-' and ' '
	private static String encodeIndices(int[] INDICES) {
		int i = 0, val;
		StringBuilder str = null;
		str = new StringBuilder();
		// Exactly the first eight indices are encoded, so the array must hold at least eight
		// entries. Values above 63 add no character, which shortens the result.
		for (i = 0; i < 8; i++) {
			val = INDICES[i];
			if (val < 10) {
				str.append((char) ('0' + val));
			} else if (val < 36) {
				str.append((char) ('A' + val - 10));
			} else if (val < 62) {
				str.append((char) ('a' + val - 36));
			} else if (val == 62) {
				str.append('-');
			} else if (val == 63) {
				str.append(' ');
			}
		}
		return str.toString();
	}

	private static int[] decodeIndices(String str) {
		char ch;

		int i = 0, index;
		int[] INDICES = new int[str.length()];
		for (i = 0; i < str.length(); i++) {
			ch = str.charAt(i);
			index = i;
			// The checks run from the highest range down, so each test only needs a lower bound.
			// Characters matching no branch leave the index at 0, the same as '0'.
			if (ch > '`') {
				INDICES[index] = 36 + (ch - 'a');
			} else if (ch > '@') {
				INDICES[index] = 10 + (ch - 'A');
			} else if (ch > '/') {
				INDICES[index] = (ch - '0');
			} else if (ch == '-') {
				INDICES[index] = 62;
			} else if (ch == ' ') {
				INDICES[index] = 63;
			}
		}
		return INDICES;
	}

}
