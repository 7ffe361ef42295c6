package com.quaviro.sdk.disk;

import java.util.zip.Checksum;

/**
 * Class to compute an Adler-32 style checksum of a data stream.
 */
public class BingoAdler32 implements Checksum {

	private static final int BASE = 65536;

	private static final int NMAX = 5552;
	
	private long value = 0L;
	@Override
	public void update(int b) {
		// Low 16 bits hold s1 and high 16 bits hold s2; from 0, byte 1 gives 0x00010001.
		long s1 = (value) & 0xffff;
		long s2 = (value >> 16) & 0xffff;
		s1 += (b & 0xff);
		s2 += s1;
		long v2 = (s2 % BASE & 0xFFFF) << 16;
		value = v2 | (s1 % BASE & 0xFFFF);
	}

	@Override
	public void update(byte[] b, int off, int len) {
		long s1 = value & 0xffff;
		long s2 = (value >> 16) & 0xffff;

		// Process in blocks of at most NMAX bytes before reducing the sums
		while (len > 0) {
			// Sums are reduced at least every NMAX bytes, which keeps them small inside a long.
			int k = (len < NMAX) ? len : NMAX;
			len -= k;
			while (k-- > 0) {
				s1 += (b[off++] & 0xff);
				s2 += s1;
			}
			s1 %= BASE;
			s2 %= BASE;
		}

		value = (s2 << 16) | s1;
	}

	@Override
	public void reset() {
		value = 0L;
	}

	@Override
	public long getValue() {
		return value & ~0L;
	}
}
