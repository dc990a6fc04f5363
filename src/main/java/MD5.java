//***************************************************************************
//
//    Java Implementation of the MD5 Message Digest Algorithm
//
//***************************************************************************

public class MD5 {
	/**
	 * Four 32-bit chaining words: transform adds into them after each 64-byte block, and finish
	 * reads them out little-endian.
	 */
	private int[] state;
	/**
	 * Number of message bits hashed so far; bits 3 to 8 give the byte position within the current
	 * block.
	 */
	private long count;
	/**
	 * The partial 64-byte block that update(byte) is filling.
	 */
	private byte[] buffer;
	private int[] transformBuffer;
	private byte[] digestBits;

	/**
	 * Per-step left-rotation amounts, where Sij is round i, position j, used by FF, GG, HH and II.
	 */
	private static final int S11 = 7;
	private static final int S12 = 12;
	private static final int S13 = 17;
	private static final int S14 = 22;
	private static final int S21 = 5;
	private static final int S22 = 9;
	private static final int S23 = 14;
	private static final int S24 = 20;
	private static final int S31 = 4;
	private static final int S32 = 11;
	private static final int S33 = 16;
	private static final int S34 = 23;
	private static final int S41 = 6;
	private static final int S42 = 10;
	private static final int S43 = 15;
	private static final int S44 = 21;

	/**
	 * Fourth-round mixing function used by II.
	 */
	private int I(int i1, int i2, int i3) {
		return i2 ^ (i1|(~i3));
	}

	private int G(int i1, int i2, int i3) {
		return ((i1&i3)|(i2&(~i3)));
	}

	/**
	 * Hashes the whole input at construction, so the digest is ready at once and no more input can
	 * be added.
	 */
	public MD5(byte[] aBytes) {
		init();
		update(aBytes);
		finish();
	}

	public MD5(String aString) {
		init();
		update(aString);
		finish();
	}

	/**
	 * Each step adds the mixing function, message word and constant to a, rotates by s and adds b;
	 * FF, GG, HH and II differ only in their mixing function.
	 */
	private int FF(int a, int b, int c, int d, int x, int s, int ac) {
		return rotateLeft(a + F(b, c, d) + x + ac, s) + b;
	}

	private int F(int i1, int i2, int i3) {
		return ((i1&i2)|((~i1)&i3));
	}

	private void update(byte b) {
		int index;

		// The byte offset in the block is (bits/8) mod 64; once offset 63 is filled the block is
		// complete and gets transformed.
		index = (int) (count >>> 3 & 0x3F);
		count += 8L;
		buffer[index] = b;
		if ( index >= 63 )
			transform(buffer, 0);
	}

	private void update(byte[] aInput) {
		for(int i=0; i<aInput.length; i++)
			update(aInput[i]);
	}

	/**
	 * Only the low 8 bits of each char are hashed, so ASCII text hashes as its bytes and higher
	 * characters lose their top bits.
	 */
	private void update(String aString) {
		for(int i=0; i<aString.length(); i++) {
			update((byte)aString.charAt(i));
		}
	}

	/**
	 * Renders the 16 digest bytes as 32 lowercase hex digits, high nibble first; & 0xF masks off
	 * the sign extension of negative bytes.
	 */
	public String GetDigestString() {
		char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
		String output = "";
		for(int i=0; i<digestBits.length; i++) {
			output += hexDigits[(digestBits[i] >> 4)&0xF];
			output += hexDigits[digestBits[i]&0xF];
		}
		return output;
	}

	private int II(int a, int b, int c, int d, int x, int s, int ac) {
		return rotateLeft(a + I(b, c, d) + x + ac, s) + b;
	}

	private int HH(int a, int b, int c, int d, int x, int s, int ac) {
		return rotateLeft(a + H(b, c, d) + x + ac, s) + b;
	}

	/**
	 * Runs the 64 MD5 steps over the 64 bytes starting at offset and adds the result into state.
	 */
	void transform(byte[] block, int offset) {
		int[] x = transformBuffer;
		int a = state[0];
		int b = state[1];
		int c = state[2];
		int d = state[3];

		for(int i = 0; i < 16; i++) {
			// Assembles each 32-bit word little-endian, so bytes 01 02 03 04 give 0x04030201.
			x[i] = (block[i * 4 + offset] & 0xFF);
		    for(int k = 1; k < 4; k++)
				x[i] += (block[i * 4 + k + offset] & 0xFF) << (k * 8);
		}

		// The additive constants and the order in which each round picks message words are fixed
		// by the algorithm; changing any of them changes every digest.
		a = FF(a, b, c, d, x[0], S11, -680876936);
		d = FF(d, a, b, c, x[1], S12, -389564586);
		c = FF(c, d, a, b, x[2], S13, 606105819);
		b = FF(b, c, d, a, x[3], S14, -1044525330);
		a = FF(a, b, c, d, x[4], S11, -176418897);
		d = FF(d, a, b, c, x[5], S12, 1200080426);
		c = FF(c, d, a, b, x[6], S13, -1473231341);
		b = FF(b, c, d, a, x[7], S14, -45705983);
		a = FF(a, b, c, d, x[8], S11, 1770035416);
		d = FF(d, a, b, c, x[9], S12, -1958414417);
		c = FF(c, d, a, b, x[10], S13, -42063);
		b = FF(b, c, d, a, x[11], S14, -1990404162);
		a = FF(a, b, c, d, x[12], S11, 1804603682);
		d = FF(d, a, b, c, x[13], S12, -40341101);
		c = FF(c, d, a, b, x[14], S13, -1502002290);
		b = FF(b, c, d, a, x[15], S14, 1236535329);
		a = GG(a, b, c, d, x[1], S21, -165796510);
		d = GG(d, a, b, c, x[6], S22, -1069501632);
		c = GG(c, d, a, b, x[11], S23, 643717713);
		b = GG(b, c, d, a, x[0], S24, -373897302);
		a = GG(a, b, c, d, x[5], S21, -701558691);
		d = GG(d, a, b, c, x[10], S22, 38016083);
		c = GG(c, d, a, b, x[15], S23, -660478335);
		b = GG(b, c, d, a, x[4], S24, -405537848);
		a = GG(a, b, c, d, x[9], S21, 568446438);
		d = GG(d, a, b, c, x[14], S22, -1019803690);
		c = GG(c, d, a, b, x[3], S23, -187363961);
		b = GG(b, c, d, a, x[8], S24, 1163531501);
		a = GG(a, b, c, d, x[13], S21, -1444681467);
		d = GG(d, a, b, c, x[2], S22, -51403784);
		c = GG(c, d, a, b, x[7], S23, 1735328473);
		b = GG(b, c, d, a, x[12], S24, -1926607734);
		a = HH(a, b, c, d, x[5], S31, -378558);
		d = HH(d, a, b, c, x[8], S32, -2022574463);
		c = HH(c, d, a, b, x[11], S33, 1839030562);
		b = HH(b, c, d, a, x[14], S34, -35309556);
		a = HH(a, b, c, d, x[1], S31, -1530992060);
		d = HH(d, a, b, c, x[4], S32, 1272893353);
		c = HH(c, d, a, b, x[7], S33, -155497632);
		b = HH(b, c, d, a, x[10], S34, -1094730640);
		a = HH(a, b, c, d, x[13], S31, 681279174);
		d = HH(d, a, b, c, x[0], S32, -358537222);
		c = HH(c, d, a, b, x[3], S33, -722521979);
		b = HH(b, c, d, a, x[6], S34, 76029189);
		a = HH(a, b, c, d, x[9], S31, -640364487);
		d = HH(d, a, b, c, x[12], S32, -421815835);
		c = HH(c, d, a, b, x[15], S33, 530742520);
		b = HH(b, c, d, a, x[2], S34, -995338651);
		a = II(a, b, c, d, x[0], S41, -198630844);
		d = II(d, a, b, c, x[7], S42, 1126891415);
		c = II(c, d, a, b, x[14], S43, -1416354905);
		b = II(b, c, d, a, x[5], S44, -57434055);
		a = II(a, b, c, d, x[12], S41, 1700485571);
		d = II(d, a, b, c, x[3], S42, -1894986606);
		c = II(c, d, a, b, x[10], S43, -1051523);
		b = II(b, c, d, a, x[1], S44, -2054922799);
		a = II(a, b, c, d, x[8], S41, 1873313359);
		d = II(d, a, b, c, x[15], S42, -30611744);
		c = II(c, d, a, b, x[6], S43, -1560198380);
		b = II(b, c, d, a, x[13], S44, 1309151649);
		a = II(a, b, c, d, x[4], S41, -145523070);
		d = II(d, a, b, c, x[11], S42, -1120210379);
		c = II(c, d, a, b, x[2], S43, 718787259);
		b = II(b, c, d, a, x[9], S44, -343485551);
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}

	private int H(int i1, int i2, int i3) {
		return i1 ^ i2 ^ i3;
	}

	/**
	 * Returns the internal array itself, so a caller's changes to it alter later GetDigestString
	 * output.
	 */
	public byte[] GetDigestArray() {
		return digestBits;
	}

	private int rotateLeft(int i, int n) {
		// n ranges from 4 to 23 here, so neither shift is 0 or 32.
		return i << n | i >>> 32 - n;
	}

	private int GG(int a, int b, int c, int d, int x, int s, int ac) {
		return rotateLeft(a + G(b, c, d) + x + ac, s) + b;
	}

	private void init() {
		state = new int[4];
		transformBuffer = new int[16];
		buffer = new byte[64];
		digestBits = new byte[16];
		count = 0L;
		// Standard MD5 initial chaining values.
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		for(int i = 0; i < digestBits.length; i++)
			digestBits[i] = 0;
	}

	private void finish() {
		// Captures the bit length as 8 little-endian bytes before the padding updates change
		// count.
		byte[] bits = new byte[8];
		for(int i = 0; i < 8; i++)
			bits[i] = (byte) (count >>> i * 8 & 0xFFL);
		int index = (int) (count >> 3) & 0x3f;
		// Pads with 0x80 and then zeros up to offset 56 of a block, leaving 8 bytes for the length
		// so the final update completes a block. For example, index 10 needs 46 bytes and index 60
		// needs 60.
		byte[] padding = new byte[(index < 56) ? (56 - index) : (120 - index)];
		padding[0] = (byte) 128;
		update(padding);
		update(bits);
		// Serialises each state word little-endian into the 16 digest bytes.
		for(int i = 0; i < 4; i++)
			for(int k = 0; k < 4; k++)
				digestBits[i * 4 + k] = (byte) (state[i] >>> k * 8 & 0xff);
	}
}
