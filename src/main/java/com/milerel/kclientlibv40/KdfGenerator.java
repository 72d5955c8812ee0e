/*
 * Derives key and IV bytes from the inherited password, salt and iteration count in the PBKDF2
 * manner, using the given Mac as the pseudorandom function. init must set those inherited fields
 * before any generate call. The generate methods turn bit sizes into byte counts,
 * generateDerivedBytes produces enough whole Mac-sized blocks, and computeBlock fills each block
 * by chaining Mac outputs.
 */
package com.milerel.kclientlibv40;

public class KdfGenerator extends org.bouncycastle.crypto.PBEParametersGenerator
{
	private org.bouncycastle.crypto.Mac digest = null;

	public KdfGenerator( org.bouncycastle.crypto.Mac digest )
	{
		this.digest = digest;
	}
	
	/**
	 * Fills one block at out[outOff] with U1 = Mac(P, S || counter); each further iteration Macs
	 * the previous U and XORs it in, so c iterations give U1 ^ ... ^ Uc.
	 */
	private void computeBlock( byte[] P, byte[] S, int c, byte[] iBuf, byte[] out, int outOff )
	{
		int hLen = digest.getMacSize();
		byte[] Ux = new byte[hLen];
		byte[] T = Ux;
		
        org.bouncycastle.crypto.params.KeyParameter mKey = new org.bouncycastle.crypto.params.KeyParameter( P );
		digest.init( mKey );
		if ( S != null )
			digest.update( S, 0, S.length );
        digest.update( iBuf, 0, iBuf.length );
        digest.doFinal( Ux, 0 );
		System.arraycopy( Ux, 0, out, outOff, Ux.length );
		
		if ( c == 0 )
	           throw new IllegalArgumentException( "iteration count must be at least 1." );
		for ( int i = 1; i < c; i++ )
		{
			digest.init( mKey );
			digest.update( Ux, 0, hLen );
			digest.doFinal( Ux, 0 );
			for ( int j = 0; j != T.length; j++ )
				out[outOff + j] ^= Ux[j];
	    }
	}
	
	private byte[] generateDerivedBytes( int dkLen )
	{
	    int		hLen = digest.getMacSize();
	    // Rounds up to whole Mac blocks: 48 bytes with a 32-byte Mac gives n = 2 and a 64-byte
	    // buffer, of which callers use only the first 48.
	    int		n = ( dkLen + hLen - 1 ) / hLen;
	    byte[]	buf = new byte[4];
	    byte[]	output = new byte[n * hLen];

	    for ( int i = 1; i <= n; i++ )
	    {
	        writeCounter( buf, i );
	        computeBlock( password, salt, iterationCount, buf, output, ( i - 1 ) * hLen );
	    }
	    
	    return output;
	}
	
	/**
	 * Big-endian 4-byte block counter, starting at 1.
	 */
	private void writeCounter( byte[] buf, int counter )
	{
		buf[0] = (byte)( counter >>> 24 );
		buf[1] = (byte)( counter >>> 16 );
		buf[2] = (byte)( counter >>> 8 );
		buf[3] = (byte)counter;
	}
	
	public org.bouncycastle.crypto.CipherParameters generateDerivedMacParameters( int keySize )
	{
		return generateDerivedParameters( keySize );
	}
	
	public org.bouncycastle.crypto.CipherParameters generateDerivedParameters( int keySize, int ivSize )
	{
		keySize = keySize / 8;
		ivSize = ivSize / 8;
		byte[] dk = generateDerivedBytes( keySize + ivSize );
		// Key and IV share one buffer: with a 256-bit key and a 128-bit IV, the key is dk[0..32)
		// and the IV is dk[32..48).
		return new org.bouncycastle.crypto.params.ParametersWithIV( new org.bouncycastle.crypto.params.KeyParameter( dk, 0, keySize ), dk, keySize, ivSize );
	}
	
	public org.bouncycastle.crypto.CipherParameters generateDerivedParameters( int keySize )
	{
		keySize = keySize / 8;
		byte[] dk = generateDerivedBytes( keySize );
		return new org.bouncycastle.crypto.params.KeyParameter( dk, 0, keySize );
	}
}
